<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- A file uploaded to the current folder of the class web site, or a zip archive unpacked there. --%>
<form method="post" enctype="multipart/form-data" action="<%= request.getContextPath() %>/contentmanager/WebSite.do">
<input type="hidden" name="actionID" value="uploadFile">
<input type="hidden" name="selectFile" value="<bean:write name="WebSiteForm" property="selectFile"/>">
<input type="hidden" name="currentFolder" value="<bean:write name="WebSiteForm" property="currentFolder"/>">
<p><input type="file" name="uploadFile"></p>
<p><label><input type="radio" name="uploadFileType" value="regular" checked> a file, saved as <input type="text" name="saveFileName"></label>
<label><input type="radio" name="uploadFileType" value="zip"> a zip archive to unpack</label></p>
<p><input type="submit" value="Upload"></p>
</form>
