<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<% String checkbox = null; %>
<h2><bean:message key="MenuItem.system.usermanager"/></h2>
<form id="basicSearch" method="get" action="${pageContext.request.contextPath}/useradmin/UserManager.do">
<input type="hidden" name="dispatch" value="basic">
<input type="text" name="searchString" value="<bean:write name="UserAdmin" property="searchString" scope="request" ignore="true"/>">
<input type="submit" value="<bean:message key="label.search"/>">
</form>
<form id="advancedSearch" method="get" action="${pageContext.request.contextPath}/useradmin/UserManager.do">
<input type="hidden" name="dispatch" value="advanced">
<bean:message key="useradmin.uid.label"/> <input type="text" name="uid">
<bean:message key="useradmin.givenname.label"/> <input type="text" name="givenName">
<bean:message key="useradmin.sn.label"/> <input type="text" name="sn">
<bean:message key="useradmin.email.label"/> <input type="text" name="email">
<select name="matchMode"><option value="0"><bean:message key="UserAdmin.match.start.label"/></option><option value="1"><bean:message key="UserAdmin.match.anywhere.label"/></option><option value="2"><bean:message key="UserAdmin.match.exact.label"/></option></select>
<input type="submit" value="<bean:message key="useradmin.advanced.label"/>">
</form>
<p><a href="${pageContext.request.contextPath}/useradmin/UserAdd.do"><bean:message key="MenuItem.actions.add_user.label"/></a></p>
<%@ include file="usersTable.jspf" %>
