<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<% String checkbox = null; %>
<h2><bean:message key="MenuItem.this_class.user.manager.label"/></h2>
<form method="get" action="${pageContext.request.contextPath}/classmanager/ListUsersInClass.do">
<input type="hidden" name="dispatch" value="basic"><input type="text" name="searchString"> <input type="submit" value="<bean:message key="label.search"/>">
</form>
<%@ include file="../useradmin/usersTable.jspf" %>
