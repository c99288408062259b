<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,org.apache.commons.lang.StringEscapeUtils,com.tallezo.velrenor.application.MessageUtils" %>
<%-- The files of an uploaded HTML content zip, before they are installed: pages become questions, the rest web resources. --%>
<input type="hidden" name="actionID" value="">
<input type="hidden" name="uploadKey" value="<%= StringEscapeUtils.escapeHtml((String) request.getAttribute("uploadKey")) %>">
<h3><%= MessageUtils.getMessage("ManageModules.Label.HtmlPages") %></h3>
<table border="0" cellpadding="3">
<% for (Map.Entry<?, ?> e : ((Map<?, ?>) request.getAttribute("htmlpages")).entrySet()) { %>
<tr><td><input type="checkbox" name="<%= StringEscapeUtils.escapeHtml(String.valueOf(e.getKey())) %>" checked></td><td><%= StringEscapeUtils.escapeHtml(String.valueOf(e.getKey())) %></td><td><%= e.getValue() %></td></tr>
<% } %>
</table>
<h3><%= MessageUtils.getMessage("ManageModules.Label.Resources") %></h3>
<table border="0" cellpadding="3">
<% for (Map.Entry<?, ?> e : ((Map<?, ?>) request.getAttribute("resources")).entrySet()) { %>
<tr><td><% if ("".equals(e.getValue())) { %><input type="checkbox" name="<%= StringEscapeUtils.escapeHtml(String.valueOf(e.getKey())) %>" checked><% } %></td><td><%= StringEscapeUtils.escapeHtml(String.valueOf(e.getKey())) %></td><td><%= StringEscapeUtils.escapeHtml(String.valueOf(e.getValue())) %></td></tr>
<% } %>
</table>
<p><label><input type="checkbox" name="createAssignment"> <%= MessageUtils.getMessage("ManageModules.Label.CreateAssignment") %></label> <input type="text" name="assignmentName"></p>
<p><input type="button" name="install" value="<%= MessageUtils.getMessage("ManageModules.Button.Install.Label") %>" onclick="doAction('install html content')">
<input type="button" name="cancel" value="<%= MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Label") %>" onclick="doAction('cancel')"></p>
