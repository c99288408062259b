<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2><bean:message key="classmanager.selfregister.label"/></h2>
<form id="registerForm" method="post" action="${pageContext.request.contextPath}/classmanager/SelfRegistration.do">
<input type="hidden" name="mode" value="save">
<ul>
<logic:iterate id="c" name="classDTOs" scope="request" type="com.tallezo.velrenor.pm.dto.ClassDTO">
<li><input type="hidden" name="selectedItems" value="${c.id}"><bean:write name="c" property="name"/></li>
</logic:iterate>
</ul>
<input type="submit" value="<bean:message key="classmanager.register.label"/>">
</form>
