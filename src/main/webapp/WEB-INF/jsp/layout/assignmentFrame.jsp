<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.layout.bean.MenuItem,java.util.List" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%!
  static String label(MenuItem item, javax.servlet.http.HttpServletRequest request) {
    String label = item.getLabel();
    if (!item.isFinalText()) {
      String text = org.apache.struts.util.MessageResources.getMessageResources(
          "com.tallezo.velrenor.application.ApplicationResources").getMessage(request.getLocale(), label);
      if (text != null) label = text;
    }
    return org.apache.struts.util.ResponseUtils.filter(label);
  }

  /** Buttons of the frame: enabled ones run their action link, disabled ones show greyed, a menu (no link) as its label. */
  static void buttons(List<MenuItem> items, javax.servlet.http.HttpServletRequest request, javax.servlet.jsp.JspWriter out) throws java.io.IOException {
    if (items == null) return;
    for (MenuItem item : items) {
      if (item.isDisabled() || item.getUrl() == null) {
        out.print("<span" + (item.isDisabled() ? " class=\"disabled\">" : ">") + label(item, request) + "</span> ");
      } else {
        out.print("<a class=\"" + (item.getStyleClass() == null ? "btn" : item.getStyleClass()) + "\" href=\""
            + request.getContextPath() + "/" + item.getUrl() + "\">" + label(item, request) + "</a> ");
      }
      if (!item.getSubItems().isEmpty()) {
        out.print("<span class=\"submenu\">");
        buttons(item.getSubItems(), request, out);
        out.print("</span>");
      }
    }
  }
%>
<tiles:importAttribute ignore="true"/>
<logic:present name="crumbtrail"><div id="crumbtrail"><%= label(new MenuItem((String) pageContext.getAttribute("crumbtrail")), request) %></div></logic:present>
<h2 id="moduleTitle"><logic:present name="module_title"><bean:write name="module_title"/></logic:present></h2>
<div id="navMenu"><% buttons((List<MenuItem>) pageContext.getAttribute("navMenu"), request, out); %></div>
<%-- the instruction module's questions by group (brisaRa.QuestionSheet) --%>
<logic:present name="instruction_module_menu" scope="request"><div id="instructionModuleMenu"><% buttons((List<MenuItem>) request.getAttribute("instruction_module_menu"), request, out); %></div></logic:present>
<div id="content"><bean:write name="content" filter="false"/></div>
<div id="otherMenu"><% buttons((List<MenuItem>) pageContext.getAttribute("otherMenu"), request, out); %></div>
