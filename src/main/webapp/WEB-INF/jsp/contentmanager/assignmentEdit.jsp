<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.tallezo.velrenor.contentmanager.assignment.bean.*,com.tallezo.velrenor.contentmanager.assignment.bean.base.Node,org.apache.commons.lang.StringEscapeUtils" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The assignment editor: the questions of the chosen question group, and the groups of the assignment. --%>
<form method="post" action="<%= request.getContextPath() %>/contentmanager/AssignmentEdit.do" id="assignmentForm">
<input type="hidden" name="actionID" value="">
<p>Name <input type="text" name="name" value="<bean:write name="AssignmentEditForm" property="name" ignore="true"/>">
 Question bank <html:select name="AssignmentEditForm" property="questionGroupId"><html:optionsCollection name="questionBankNames"/></html:select>
 <input type="submit" value="Show" onclick="this.form.actionID.value='QBSelect'"></p>
<h3>Questions</h3>
<ul id="questionTopics">
<% List<?> topics = (List<?>) request.getAttribute("questionTopics");
   if (topics != null) for (Object o : topics) { Node n = (Node) o;
     if (n.isLeaf()) { QuestionNode q = (QuestionNode) n; %>
<li><label><input type="checkbox" name="selectedQuestions" value="<%= q.getUid() %>"> <%= StringEscapeUtils.escapeHtml(q.getName()) %></label></li>
<%   } else { %><li><b><%= StringEscapeUtils.escapeHtml(n.getName()) %></b></li><% } } %>
</ul>
<p>Group name <input type="text" name="addGroupName">
 <input type="submit" value="Add as a group" onclick="this.form.actionID.value='AddAsGroup'">
 <input type="submit" value="Add as items" onclick="this.form.actionID.value='AddAsItems'"></p>
<h3>Assignment</h3>
<ol id="assignmentGroups">
<% List<?> groups = (List<?>) request.getAttribute("assignmentGroups");
   if (groups != null) for (Object o : groups) { QuestionGroupBean g = (QuestionGroupBean) o; %>
<li><%= StringEscapeUtils.escapeHtml(String.valueOf(g.getName())) %> (weight <%= g.getWeighting() %>, select <%= g.getSelect() %>)</li>
<% } %>
</ol>
<p><input type="submit" id="saveAssignment" value="Save" onclick="this.form.actionID.value='Save'"></p>
</form>
