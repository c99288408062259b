<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.util.Map" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%! static String h(Object s) { return s == null ? "" : org.apache.struts.util.ResponseUtils.filter(String.valueOf(s)); }
    static String g(Object o) { return o instanceof Number ? new java.text.DecimalFormat("0.##").format(o) : h(o); } %>
<h2><bean:message key="gradebook.report.title"/></h2>
<logic:present name="students" scope="request">
<form id="gradeSearch" method="get" action="Reports.do">
<bean:message key="label.search"/> <input type="text" name="uid" value="<%= h(((com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm) session.getAttribute("viewSearchForm")).getUid()) %>">
<input type="submit" value="<bean:message key="gradebook.filter.label"/>">
</form>
<ul id="students"><% for (Object[] u : (List<Object[]>) request.getAttribute("students")) { %>
<li><a href="Reports.do?userId=<%= h(u[4]) %>"><%= h(u[4]) %></a> <%= h(u[1]) %> <%= h(u[3]) %></li><% } %></ul>
</logic:present>
<logic:present name="user" scope="request">
<h3 id="reportUser"><bean:write name="user" property="givenName" ignore="true"/> <bean:write name="user" property="sn" ignore="true"/> (<bean:write name="user" property="uid"/>)</h3>
<table id="report" class="list">
<% Map<Object, List<Object[]>> groups = (Map<Object, List<Object[]>>) request.getAttribute("groups");
   for (Object[] a : (List<Object[]>) request.getAttribute("best")) { %>
<tr class="assignment"><th><%= h(a[8]) %></th><td class="score"><%= g(a[1]) %></td><td><%= h(a[2]) %></td></tr>
<% if (groups.containsKey(a[0])) for (Object[] q : groups.get(a[0])) { %>
<tr class="group"><td><%= h(q[2]) %></td><td><%= g(q[6]) %> / <%= g(q[7]) %></td><td></td></tr>
<% } } %>
</table>
<table id="externalGrades" class="list">
<% for (Object[] r : (List<Object[]>) request.getAttribute("externals")) { %>
<tr class="grade"><th><%= h(r[4]) %></th><td class="score"><%= g(r[1]) %> / <%= g(r[6]) %></td><td><%= h(r[3]) %></td></tr>
<% } %>
</table>
</logic:present>
