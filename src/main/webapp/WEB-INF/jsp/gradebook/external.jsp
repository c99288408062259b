<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%! static String h(Object s) { return s == null ? "" : org.apache.struts.util.ResponseUtils.filter(String.valueOf(s)); }
    static String g(Object o) { return o instanceof Number ? new java.text.DecimalFormat("0.##").format(o) : h(o); } %>
<h2><bean:message key="gbk.gradebooks.external.label"/></h2>
<ul id="externals"><li><a href="External.do"><bean:message key="gradebook.allexternals.label"/></a></li>
<logic:iterate id="e" name="externals" scope="request" type="com.tallezo.velrenor.pm.dto.ExternalAssignmentDTO"><li><a href="External.do?externalId=${e.id}"><bean:write name="e" property="name"/></a></li></logic:iterate></ul>
<form id="gradeSearch" method="get" action="External.do">
<bean:message key="label.search"/> <input type="text" name="uid" value="<%= h(((com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm) session.getAttribute("viewSearchForm")).getUid()) %>">
<input type="submit" value="<bean:message key="gradebook.filter.label"/>">
</form>
<logic:present name="grades" scope="request"><table id="externalGrades" class="list">
<% for (Object[] r : (List<Object[]>) request.getAttribute("grades")) { %>
<tr class="grade"><td><%= h(r[4]) %></td><td><%= h(r[12]) %> <%= h(r[9]) %> <%= h(r[11]) %></td><td class="score"><%= g(r[1]) %> / <%= g(r[6]) %></td><td><%= h(r[3]) %></td></tr>
<% } %>
</table></logic:present>
