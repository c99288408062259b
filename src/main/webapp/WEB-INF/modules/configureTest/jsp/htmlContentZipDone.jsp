<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,org.apache.commons.lang.StringEscapeUtils,com.tallezo.velrenor.application.MessageUtils" %>
<%-- What an HTML content import installed: the questions (name and uid), the resources and the assignment. --%>
<input type="hidden" name="actionID" value="">
<h3><%= MessageUtils.getMessage("ManageModules.Label.HtmlPages") %></h3>
<table border="0" cellpadding="3">
<% for (Map.Entry<?, ?> e : ((Map<?, ?>) request.getAttribute("questions")).entrySet()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml(String.valueOf(e.getKey())) %></td><td><%= StringEscapeUtils.escapeHtml(String.valueOf(e.getValue())) %></td></tr>
<% } %>
</table>
<h3><%= MessageUtils.getMessage("ManageModules.Label.Resources") %></h3>
<table border="0" cellpadding="3">
<% for (Map.Entry<?, ?> e : ((Map<?, ?>) request.getAttribute("resources")).entrySet()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml(String.valueOf(e.getKey())) %></td><td><%= StringEscapeUtils.escapeHtml(String.valueOf(e.getValue())) %></td></tr>
<% } %>
</table>
<p><%= request.getAttribute("testName") != null ? MessageUtils.getMessage("ManageModules.Label.AssignmentCreated") + " " + StringEscapeUtils.escapeHtml((String) request.getAttribute("testName")) : "" %>
<%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("testInfo"))) %></p>
<p><input type="button" name="cancel" value="<%= MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Label") %>" onclick="doAction('cancel')"></p>
