<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.gbk.questionStatistics.view.*,com.tallezo.velrenor.gbk.questionStatistics.beans.QuestionStatistics,java.util.List" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%! static String h(Object s) { return s == null ? "" : org.apache.struts.util.ResponseUtils.filter(String.valueOf(s)); }
    static String f(double d) { return String.format("%.3f", d); } %>
<tiles:importAttribute ignore="true"/>
<% List<QuestionStatisticAssignment> dataList = (List<QuestionStatisticAssignment>) pageContext.getAttribute("dataList");
   if (dataList != null) for (QuestionStatisticAssignment a : dataList) { %>
<h3 class="assignment"><%= h(a.getAsgn().getName()) %></h3>
<% if (a.isShowModifiedWarning()) { %><p class="error"><bean:message key="gradebook.modified.warning"/></p><% } %>
<table class="list itemStatistics">
<tr><th></th><th>n</th><th><bean:message key="gradebook.average.label"/></th><th>p</th><th>D</th><th>r<sub>pb</sub></th><th>r<sub>b</sub></th><th><bean:message key="gradebook.correct.label"/></th><th><bean:message key="gradebook.incorrect.label"/></th><th><bean:message key="gradebook.partial.label"/></th></tr>
<% for (QuestionStatisticGroup g : a.getGroups()) { %>
<tr class="group"><th colspan="10"><%= h(g.getDescription()) %></th></tr>
<% for (QuestionStatistics q : g.getItems()) { %>
<tr class="item"><td><%= q.getI() %>.<%= q.getJ() %> <a<% if (q.getItemRef() != null) { %> href="QuestionDetails.do?asgnIds=<%= q.getItemRef().getAsgnId() %>&amp;quGroup=<%= q.getItemRef().getGroup() %>&amp;quRef=<%= q.getItemRef().getRef() %>"<% } %>><%= q.getDescription() %></a></td><td class="count"><%= q.getCount() %></td><td><%= f(q.getAverage()) %></td><td><%= f(q.getPValue()) %></td><td><%= f(q.getDValue()) %></td><td><%= f(q.getPBiserial()) %></td><td><%= f(q.getRBiserial()) %></td><td><%= q.getCorrect() %></td><td><%= q.getIncorrect() %></td><td><%= q.getPartial() %></td></tr>
<% if (q.getIrItem() != null) { for (QuestionResponsePair pair : q.getIrItem().getPairs()) { %>
<tr class="choice"><td colspan="9"><%= pair.getHtml() %></td><td><%= pair.getCount() %></td></tr>
<% } } } } %>
</table>
<% } %>
