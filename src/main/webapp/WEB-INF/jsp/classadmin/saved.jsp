<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.session.Context" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<% Context ctx = Context.getContext(request); %>
<logic:present name="UserForm" scope="request"><h2 id="savedClass"><bean:write name="InfoForm" property="className"/></h2>
<p><bean:message key="Role.INSTRUCTOR"/>: <bean:write name="UserForm" property="cn" ignore="true"/></p></logic:present>
<p><a id="classHomepage" href="${pageContext.request.contextPath}/modules/ClassHomepage.do?cid=<%= ctx.getCid() %>"><bean:message key="MenuItem.content.classhomepage"/></a></p>
