<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2><bean:message key="classmanager.selfregister.label"/></h2>
<form method="get" action="${pageContext.request.contextPath}/classmanager/SelfRegistration.do">
<input type="hidden" name="mode" value="list"><input type="text" name="searchString"> <input type="submit" value="<bean:message key="label.search"/>">
</form>
<table id="openClasses" class="list">
<logic:present name="model" scope="request"><logic:iterate id="c" name="model" property="classList" scope="request" type="com.tallezo.velrenor.pm.dto.ClassDTO">
<tr class="class"><td><bean:write name="c" property="name"/></td><td><a href="${pageContext.request.contextPath}/classmanager/SelfRegistration.do?mode=confirm&amp;classID=${c.id}"><bean:message key="classmanager.register.label"/></a></td></tr>
</logic:iterate></logic:present>
</table>
