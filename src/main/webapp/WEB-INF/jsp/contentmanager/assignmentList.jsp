<%@ page contentType="text/html; charset=UTF-8" import="gateway.Assignment,java.util.List,org.apache.commons.lang.StringEscapeUtils" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<logic:present name="taClass" scope="request">
<% String edit = request.getContextPath() + "/contentmanager/AssignmentEdit.do?actionID="; %>
<h2 id="classTitle"><bean:write name="taClass" property="name" scope="request"/></h2>
<p><a id="newAssignment" href="<%= edit %>New">New assignment</a> <a id="newAdaptiveAssignment" href="<%= edit %>New&amp;adaptive=true">New adaptive assignment</a></p>
<table id="assignmentList" class="list">
<tr><th><bean:message key="assignmentlist.name.label"/></th><th>Mode</th><th><bean:message key="assignmentlist.description.label"/></th></tr>
<% for (Assignment a : (List<Assignment>) request.getAttribute("assignments")) { %>
<tr><td><a href="<%= edit %>Edit&amp;assignmentId=<%= a.getAssignmentClassId() %>"><%= StringEscapeUtils.escapeHtml(a.getName()) %></a></td>
<td><%= StringEscapeUtils.escapeHtml(a.getModeDescription()) %></td><td><%= a.getDescription() == null ? "" : StringEscapeUtils.escapeHtml(a.getDescription()) %></td></tr>
<% } %>
</table>
</logic:present>
