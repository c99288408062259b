<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2><bean:message key="MenuItem.systemadmin.activeusers.label"/></h2>
<logic:present name="users" scope="request">
<table id="activeUsers" class="list">
<tr><th><bean:message key="useradmin.uid.label"/></th><th><bean:message key="useradmin.name.label"/></th><th><bean:message key="useradmin.email.label"/></th></tr>
<logic:iterate id="u" name="users" scope="request" type="com.tallezo.velrenor.pm.dto.UserDTO">
<tr class="user"><td><bean:write name="u" property="uid"/></td><td><bean:write name="u" property="givenName"/> <bean:write name="u" property="sn"/></td><td><bean:write name="u" property="email"/></td></tr>
</logic:iterate>
</table>
</logic:present>
