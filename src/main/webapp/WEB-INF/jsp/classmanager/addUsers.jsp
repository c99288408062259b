<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<% String checkbox = "selectedItems"; %>
<h2><bean:message key="MenuItem.this_class.user.add.label"/></h2>
<form method="get" action="${pageContext.request.contextPath}/classmanager/AddUser.do">
<input type="text" name="searchString" value="<bean:write name="UserAdmin" property="searchString" scope="request" ignore="true"/>"> <input type="submit" value="<bean:message key="label.search"/>">
</form>
<form id="addForm" method="post" action="${pageContext.request.contextPath}/classmanager/AddUser.do">
<input type="hidden" name="searchString" value="<bean:write name="UserAdmin" property="searchString" scope="request" ignore="true"/>">
<%@ include file="../useradmin/usersTable.jspf" %>
<input type="submit" value="<bean:message key="classmanager.add.label"/>">
</form>
