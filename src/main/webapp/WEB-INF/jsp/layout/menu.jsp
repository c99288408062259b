<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.layout.bean.MenuItem" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%!
  /** A menu entry as a link, or as plain text when it has no URL or is disabled. */
  static String link(MenuItem item, javax.servlet.http.HttpServletRequest request) {
    String label = item.getLabel();
    if (!item.isFinalText()) {
      String text = org.apache.struts.util.MessageResources.getMessageResources(
          "com.tallezo.velrenor.application.ApplicationResources").getMessage(request.getLocale(), label);
      if (text != null) label = text;
    }
    label = org.apache.struts.util.ResponseUtils.filter(label);
    String url = item.getUrl();
    if (url == null || "#".equals(url) || item.isDisabled()) return "<span>" + label + "</span>";
    return "<a href=\"" + request.getContextPath() + "/" + url + "\""
        + (item.getStyleClass() == null ? "" : " class=\"" + item.getStyleClass() + "\"") + ">" + label + "</a>";
  }
%>
<tiles:importAttribute ignore="true"/>
<logic:present name="menu">
<ul class="menu">
<logic:iterate id="item" name="menu" type="com.tallezo.velrenor.layout.bean.MenuItem">
 <li><%= link(item, request) %>
 <logic:notEmpty name="item" property="subItems"><ul>
 <logic:iterate id="sub" name="item" property="subItems" type="com.tallezo.velrenor.layout.bean.MenuItem">
  <li><%= link(sub, request) %>
  <logic:notEmpty name="sub" property="subItems"><ul>
  <logic:iterate id="leaf" name="sub" property="subItems" type="com.tallezo.velrenor.layout.bean.MenuItem">
   <li><%= link(leaf, request) %></li>
  </logic:iterate></ul></logic:notEmpty></li>
 </logic:iterate></ul></logic:notEmpty></li>
</logic:iterate>
</ul>
</logic:present>
