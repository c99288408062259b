<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<% String checkbox = "selectedItems"; %>
<h2><bean:message key="MenuItem.this_class.user.remove.label"/></h2>
<form method="get" action="${pageContext.request.contextPath}/classmanager/RemoveUser.do">
<input type="hidden" name="dispatch" value="basic"><input type="text" name="searchString"> <input type="submit" value="<bean:message key="label.search"/>">
</form>
<form id="removeForm" method="post" action="${pageContext.request.contextPath}/classmanager/RemoveUsers.do">
<%@ include file="../useradmin/usersTable.jspf" %>
<input type="submit" value="<bean:message key="classmanager.remove.label"/>">
</form>
