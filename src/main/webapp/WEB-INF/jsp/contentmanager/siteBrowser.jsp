<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.tallezo.velrenor.contentmanager.website.bean.FileEntryBean,org.apache.commons.lang.StringEscapeUtils" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The class web site: its folder tree, the files of the open folders, and what can be done to them. --%>
<% String base = request.getContextPath() + "/contentmanager/WebSite.do?selectFile=" + request.getParameter("selectFile") + "&"; %>
<p>Address: <bean:write name="WebSiteForm" property="publicUrl" ignore="true"/> (<bean:write name="fileTreeRoot" scope="request" ignore="true"/>)</p>
<table class="list" id="fileTree">
<% List<?> tree = (List<?>) request.getAttribute("fileTree");
   if (tree != null) for (Object o : tree) { FileEntryBean e = (FileEntryBean) o;
     String path = e.getPath() == null ? "" : e.getPath();
     String q = StringEscapeUtils.escapeHtml(java.net.URLEncoder.encode(path, "UTF-8"));
     String f = StringEscapeUtils.escapeHtml(java.net.URLEncoder.encode(e.getName(), "UTF-8")); %>
<tr><td style="padding-left:<%= e.getLevel() * 16 %>px">
<% if (e.isFolder()) { %><a class="folder" href="<%= base %>actionID=browseFiles&currentFolder=<%= q %>"><%= StringEscapeUtils.escapeHtml(e.getName()) %>/</a>
 <a href="<%= base %>actionID=deleteFolder&currentFolder=<%= q %>">delete</a>
<% } else { %><span class="file"><%= StringEscapeUtils.escapeHtml(e.getName()) %></span>
 <a href="<%= base %>actionID=selectFile&currentFolder=<%= q %>&fileName=<%= f %>">select</a>
 <a href="<%= base %>actionID=deleteFile&currentFolder=<%= q %>&fileName=<%= f %>">delete</a><% } %>
</td></tr>
<% } %>
</table>
<p><a id="newFolder" href="<%= base %>actionID=showNewFolder&currentFolder=<bean:write name="WebSiteForm" property="currentFolder"/>">New folder</a>
 <a id="uploadFile" href="<%= base %>actionID=showUploadFile&currentFolder=<bean:write name="WebSiteForm" property="currentFolder"/>">Upload a file</a></p>
