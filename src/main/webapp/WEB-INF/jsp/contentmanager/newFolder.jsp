<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- A new folder in the current folder of the class web site. --%>
<form method="post" action="<%= request.getContextPath() %>/contentmanager/WebSite.do">
<input type="hidden" name="actionID" value="createNewFolder">
<input type="hidden" name="selectFile" value="<bean:write name="WebSiteForm" property="selectFile"/>">
<input type="hidden" name="currentFolder" value="<bean:write name="WebSiteForm" property="currentFolder"/>">
<p>Folder name <input type="text" name="newFolderName"> <input type="submit" value="Create"></p>
</form>
