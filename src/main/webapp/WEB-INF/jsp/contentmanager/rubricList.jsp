<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.tallezo.velrenor.pm.dto.misc.IdIdNameScoreDateDTO,org.apache.commons.lang.StringEscapeUtils" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The rubrics of the class and its parents, each to view, copy or delete. --%>
<% String base = request.getContextPath() + "/contentmanager/RubricList.do?rubricId="; %>
<logic:present name="confirm" scope="request">
<p class="error"><bean:write name="confirm" scope="request"/></p>
<p><a id="confirmDelete" href="<%= base %><%= request.getParameter("rubricId") %>&actionID=delete&actionConfirmed=true">Delete</a></p>
</logic:present>
<table class="list" id="rubrics">
<tr><th>Name</th><th></th></tr>
<% List<?> rubrics = (List<?>) request.getAttribute("rubricList");
   if (rubrics != null) for (Object o : rubrics) { IdIdNameScoreDateDTO r = (IdIdNameScoreDateDTO) o; %>
<tr><td><%= StringEscapeUtils.escapeHtml(r.getName()) %></td>
<td><a href="<%= base %><%= r.getId() %>&actionID=view">View</a>
 <a href="<%= base %><%= r.getId() %>&actionID=copy">Copy</a>
 <a href="<%= base %><%= r.getId() %>&actionID=delete">Delete</a></td></tr>
<% } %>
</table>
