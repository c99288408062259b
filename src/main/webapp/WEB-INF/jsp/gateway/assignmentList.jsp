<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.gateway.tiles.*,com.tallezo.velrenor.pm.dto.ClassDTO,java.util.Collection" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%!
  static String h(Object s) { return s == null ? "" : org.apache.struts.util.ResponseUtils.filter(String.valueOf(s)); }

  static String enc(String s) {
    try { return s == null ? "" : java.net.URLEncoder.encode(s, "UTF-8"); } catch (java.io.UnsupportedEncodingException e) { return s; }
  }

  /** One row per assignment: a link that starts it when it is current, its availability, attempts and best score,
      or that it waits for grading where no finished attempt is fully graded. */
  static void rows(Collection<AssignmentNode> list, ClassDTO cls, String ctx, javax.servlet.jsp.JspWriter out) throws java.io.IOException {
    if (list == null) return;
    for (AssignmentNode a : list) {
      out.print("<tr class=\"assignment\"><td>");
      if (a.isCurrent()) {
        out.print("<a href=\"" + ctx + "/modules/test.Test?className=" + enc(cls.getName()) + "&amp;testName=" + enc(a.getQeName())
            + "&amp;testId=" + a.getTestId() + "\">" + h(a.getName()) + "</a>");
      } else {
        out.print(h(a.getName()));
      }
      if (a.isShowPolicies()) out.print(" <a class=\"policies\" href=\"" + ctx + "/modules/test.ShowPolicies?className=" + enc(cls.getName()) + "&amp;testId="
          + a.getTestId() + "\">" + h(com.tallezo.velrenor.application.MessageUtils.getMessage("ShowPolicies.AssignmentPolicies")) + "</a>");
      out.print("</td><td>" + h(a.getDescription()) + "</td><td>" + h(a.getAvailability()) + "</td><td>" + h(a.getAttempts())
          + "</td><td>" + (a.isHaveRecords() && a.isScoreAvailable() && !a.isFullyGraded() && !(a.isActive() && a.getNumAttempts() == 1)
              ? h(com.tallezo.velrenor.application.MessageUtils.getMessage("gradebook.reviewed.label")) : h(a.getBestScore())) + "</td></tr>");
    }
  }

  /** A group heading, its assignments, then its sub-groups. */
  static void group(AssignmentGroupNode g, ClassDTO cls, String ctx, javax.servlet.jsp.JspWriter out) throws java.io.IOException {
    out.print("<tr class=\"group\"><th colspan=\"5\">" + h(g.getName()) + "</th></tr>");
    rows(g.getAssignments(), cls, ctx, out);
    for (AssignmentGroupNode child : g.getChildren()) group(child, cls, ctx, out);
  }
%>
<tiles:importAttribute ignore="true"/>
<% ClassDTO cls = (ClassDTO) pageContext.getAttribute("classDTO");
   String ctx = request.getContextPath(); %>
<h3><bean:message key="MenuItem.content.assignments.label"/></h3>
<table id="assignmentList" class="list">
<tr><th><bean:message key="assignmentlist.name.label"/></th><th><bean:message key="assignmentlist.description.label"/></th><th><bean:message key="assignmentlist.availability.label"/></th><th><bean:message key="assignmentlist.attempts.label"/></th><th><bean:message key="assignmentlist.bestscore.label"/></th></tr>
<logic:present name="nodes">
<logic:iterate id="node" name="nodes" type="com.tallezo.velrenor.gateway.tiles.AssignmentGroupNode"><% group(node, cls, ctx, out); %></logic:iterate>
<logic:present name="assignmentsNotInGroup"><% rows((Collection<AssignmentNode>) pageContext.getAttribute("assignmentsNotInGroup"), cls, ctx, out); %></logic:present>
</logic:present>
<logic:notPresent name="nodes">
<% rows((Collection<AssignmentNode>) pageContext.getAttribute("assignments"), cls, ctx, out); %>
</logic:notPresent>
</table>
<logic:present name="externals">
<h3><bean:message key="gbk.gradebooks.external.label"/></h3>
<table id="externalList" class="list">
<logic:iterate id="ext" name="externals" type="com.tallezo.velrenor.pm.dto.misc.IdNameScoreScoreDTO">
<tr><td><%= h(ext.getName()) %></td><td><%= h(ext.getScore()) %></td></tr>
</logic:iterate>
</table>
</logic:present>
