<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2 id="classTitle"><bean:write name="className" scope="request"/></h2>
<jsp:include page="${homepage}"/>
<logic:equal name="allowDrop" value="true" scope="request">
<p><a href="${pageContext.request.contextPath}/classmanager/DropClass.do"><bean:message key="classhomepage.drop.label"/></a></p>
</logic:equal>
