<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.session.Context,gateway.Assignment,gateway.StudentGateway" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%! static String h(Object s) { return s == null ? "" : org.apache.struts.util.ResponseUtils.filter(String.valueOf(s)); } %>
<% Context ctx = Context.getContext(request);
   StringBuilder assignments = new StringBuilder("<option value=\"-1\">-</option>");
   for (Assignment a : ctx.getClassConf().getAssignments()) {
     assignments.append("<option value=\"").append(a.getContentId()).append("\">").append(h(a.getName())).append("</option>");
   }
   StringBuilder permissions = new StringBuilder();
   for (StudentGateway.AUTHORIZATION_TYPE t : StudentGateway.AUTHORIZATION_TYPE.values()) {
     permissions.append("<option value=\"").append(t.ordinal()).append("\">").append(h(t.name())).append("</option>");
   } %>
<h2><bean:message key="MenuItem.tools.proctor_manager.label"/></h2>
<form id="proctorSearch" method="get" action="${pageContext.request.contextPath}/proctor/ProctorTools.do">
<input type="hidden" name="dispatch" value="basic">
<input type="text" name="searchString">
<select name="asgn_id"><%= assignments %></select>
<select name="permissionMode"><%= permissions %></select>
<input type="submit" value="<bean:message key="label.search"/>">
</form>
<form id="rosterSearch" method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/proctor/ProctorTools.do">
<input type="hidden" name="dispatch" value="roster">
<input type="file" name="roster"> <input type="submit" value="<bean:message key="roster.upload.label"/>">
</form>
<logic:present name="warningMsg" scope="request"><p class="error"><bean:write name="warningMsg" scope="request"/></p></logic:present>
<logic:present name="users" scope="request">
<form id="permissionForm" method="post" action="${pageContext.request.contextPath}/proctor/SetPermission.do">
<table id="students" class="list">
<logic:iterate id="u" name="users" scope="request" type="com.tallezo.velrenor.proctor.struts.actionform.ProctorToolsActionForm">
<tr class="student"><td><input type="checkbox" name="selectedItems" value="<%= u.getId() %>"></td><td><bean:write name="u" property="uid"/></td>
<td><bean:write name="u" property="givenName" ignore="true"/> <bean:write name="u" property="sn" ignore="true"/></td>
<td><%= u.getAsgn_id() %></td><td><%= u.getPermissionMode() >= 0 && u.getPermissionMode() < StudentGateway.AUTHORIZATION_TYPE.values().length ? StudentGateway.AUTHORIZATION_TYPE.values()[u.getPermissionMode()].name() : "" %></td></tr>
</logic:iterate>
</table>
<select name="asgn_id"><%= assignments %></select>
<select name="permissionMode"><%= permissions %></select>
<input type="submit" value="<bean:message key="proctor.permission.set.label"/>">
</form>
</logic:present>
