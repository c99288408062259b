<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2><bean:message key="useradmin.ldap.title"/></h2>
<form id="ldapSearch" method="post" action="${pageContext.request.contextPath}/useradmin/LDAPAdd.do">
<input type="hidden" name="dispatch" value="list">
<select name="searchField"><option value="uid">uid</option><option value="sn">sn</option><option value="givenName">givenName</option><option value="email">email</option></select>
<input type="text" name="searchString">
<input type="submit" value="<bean:message key="label.search"/>">
</form>
<logic:present name="IMPORT_PROFILES" scope="session">
<form id="ldapAdd" method="post" action="${pageContext.request.contextPath}/useradmin/LDAPAdd.do">
<input type="hidden" name="dispatch" value="add">
<table id="ldapUsers" class="list">
<tr><th></th><th><bean:message key="useradmin.uid.label"/></th><th><bean:message key="useradmin.givenname.label"/></th><th><bean:message key="useradmin.sn.label"/></th><th><bean:message key="useradmin.email.label"/></th></tr>
<logic:iterate id="u" name="IMPORT_PROFILES" scope="session" type="com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm">
<tr><td><input type="checkbox" name="selectedUids" value="<bean:write name="u" property="uid"/>"></td><td><bean:write name="u" property="uid"/></td><td><bean:write name="u" property="givenName" ignore="true"/></td><td><bean:write name="u" property="sn" ignore="true"/></td><td><bean:write name="u" property="email" ignore="true"/></td></tr>
</logic:iterate>
</table>
<input type="submit" value="<bean:message key="useradmin.ldap.add.label"/>">
</form>
</logic:present>
