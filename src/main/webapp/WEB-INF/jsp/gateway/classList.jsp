<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.gateway.tiles.ClassSubjectNode,com.tallezo.velrenor.pm.dto.ClassDTO" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%!
  /** A subject with its classes and, nested, its sub-subjects. */
  static void write(ClassSubjectNode node, String ctx, javax.servlet.jsp.JspWriter out) throws java.io.IOException {
    out.print("<li class=\"subject\"><span>" + org.apache.struts.util.ResponseUtils.filter(node.getName()) + "</span><ul>");
    for (ClassDTO cls : node.getClasses()) {
      out.print("<li class=\"class\"><a href=\"" + ctx + "/modules/ClassHomepage.do?cid=" + cls.getId() + "\">"
          + org.apache.struts.util.ResponseUtils.filter(cls.getName()) + "</a></li>");
    }
    for (ClassSubjectNode child : node.getChildren()) {
      write(child, ctx, out);
    }
    out.print("</ul></li>");
  }
%>
<tiles:importAttribute ignore="true"/>
<h2><bean:message key="homepage.classes.title"/></h2>
<ul id="classList">
<logic:present name="classList"><logic:iterate id="node" name="classList" type="com.tallezo.velrenor.gateway.tiles.ClassSubjectNode">
<% write(node, request.getContextPath(), out); %>
</logic:iterate></logic:present>
</ul>
