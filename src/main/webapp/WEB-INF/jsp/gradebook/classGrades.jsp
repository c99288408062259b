<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.gbk.view.grade.GradeTable,java.util.Map" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%! static String h(Object s) { return s == null ? "" : org.apache.struts.util.ResponseUtils.filter(String.valueOf(s)); }
    static String g(Object o) { return o instanceof Number ? new java.text.DecimalFormat("0.##").format(o) : h(o); } %>
<tiles:importAttribute ignore="true"/>
<h2><bean:message key="label.grades.class"/></h2>
<% GradeTable table = (GradeTable) pageContext.getAttribute("table");
   if (table != null) {
   String view = (String) pageContext.getAttribute("view");
   com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm searchForm = (com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm) session.getAttribute("viewSearchForm");
   String link = view.equals("class") ? "Class.do?view=assignment&amp;asgnIds=" : view.equals("assignment") ? "Class.do?view=group&amp;quGroup="
       : view.equals("group") ? "QuestionDetails.do?quRef=" : null; %>
<p><a href="Class.do"><bean:message key="label.grades.class"/></a></p>
<tiles:insert definition="gradebook.modelist" flush="false"><tiles:put name="action" value="Class.do"/></tiles:insert>
<form id="gradeSearch" method="get" action="Class.do">
<input type="hidden" name="view" value="<%= h(view) %>">
<select name="resultType"><option value="1"><bean:message key="gradebook.best.label"/></option><option value="2"><bean:message key="gradebook.latest.label"/></option><option value="3"><bean:message key="gradebook.earliest.label"/></option><option value="4"><bean:message key="gradebook.average.label"/></option></select>
<bean:message key="label.search"/> <input type="text" name="uid" value="<%= h(searchForm.getUid()) %>">
<input type="submit" value="<bean:message key="gradebook.filter.label"/>">
</form>
<% if (table.getRows().isEmpty()) { %><p id="noGrades" class="error"><bean:message key="gradebook.nogrades.msg"/></p><% } else { %>
<table id="grades" class="list">
<tr><th></th><% for (Map.Entry<Object, String> c : table.getColumns().entrySet()) { %><th><% if (link != null) { %><a href="<%= link + c.getKey() %>"><%= h(c.getValue()) %></a><% } else { %><%= h(c.getValue()) %><% } %></th><% } %></tr>
<% for (GradeTable.Row row : table.getRows()) { %>
<tr class="student"><td><a href="Class.do?view=student&amp;userId=<%= h(row.getUid()) %>"><%= h(row.getUid()) %></a> <%= h(row.getName()) %></td><% for (Object c : table.getColumns().keySet()) { %><td><%= g(row.getGrades().get(c)) %></td><% } %></tr>
<% } %>
</table>
<% } } %>
