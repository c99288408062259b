<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<tiles:importAttribute ignore="true"/>
<span id="home"><a href="${pageContext.request.contextPath}/Homepage.do"><bean:message key="MenuItem.system.homepage"/></a></span>
<logic:present name="name"> | <span id="className"><bean:write name="name"/></span></logic:present>
<logic:present name="cid"> | <a href="${pageContext.request.contextPath}/modules/ClassHomepage.do?cid=${cid}"><bean:message key="MenuItem.content.classhomepage"/></a></logic:present>
<logic:present name="user">
 | <span id="user"><bean:write name="user"/></span>
 <logic:present name="studentId"> (<bean:write name="studentId"/>)</logic:present>
 <logic:notPresent name="hideMyProfile"><logic:notEqual name="anonymous" value="true"> | <a href="${pageContext.request.contextPath}/useradmin/EditMyProfile.do?id=${sessionScope.context.user.id}&amp;mode=edit"><bean:message key="header.myprofile.label"/></a></logic:notEqual></logic:notPresent>
 | <a id="logout" href="${pageContext.request.contextPath}/logout.do"><bean:message key="header.logout.label"/></a>
</logic:present>
