<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<tiles:importAttribute ignore="true"/>
<%-- The add-user, edit-user and my-profile form; the form bean is UserEditForm. --%>
<% Object f = request.getAttribute("UserEditForm") != null ? request.getAttribute("UserEditForm") : session.getAttribute("UserEditForm");
   com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm form = (com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm) f;
   java.util.Map ro = (java.util.Map) request.getAttribute("userEditReadOnlyProperties");
   if (ro == null) ro = new java.util.HashMap(); %>
<%! static String v(String s) { return s == null ? "" : org.apache.struts.util.ResponseUtils.filter(s); } %>
<form id="userForm" method="post" action="${pageContext.request.contextPath}/useradmin<tiles:getAsString name="action"/>">
<input type="hidden" name="id" value="<%= form.getId() %>">
<table>
<tr><td><bean:message key="useradmin.uid.label"/></td><td><% if (Boolean.TRUE.equals(request.getAttribute("editUID"))) { %><input type="text" name="uid" value="<%= v(form.getUid()) %>"><% } else { %><%= v(form.getUid()) %><input type="hidden" name="uid" value="<%= v(form.getUid()) %>"><% } %></td></tr>
<tr><td><bean:message key="useradmin.givenname.label"/></td><td><input type="text" name="givenName" value="<%= v(form.getGivenName()) %>"></td></tr>
<tr><td><bean:message key="useradmin.mi.label"/></td><td><input type="text" name="mi" value="<%= v(form.getMi()) %>"></td></tr>
<tr><td><bean:message key="useradmin.sn.label"/></td><td><input type="text" name="sn" value="<%= v(form.getSn()) %>"></td></tr>
<tr><td><bean:message key="useradmin.email.label"/></td><td><input type="text" name="email" value="<%= v(form.getEmail()) %>"></td></tr>
<tr><td><bean:message key="useradmin.studentid.label"/></td><td><input type="text" name="studentID" value="<%= v(form.getStudentID()) %>"></td></tr>
<% if (!ro.containsKey("userPassword")) { %>
<tr><td><bean:message key="useradmin.password.label"/></td><td><input type="password" name="userPassword"></td></tr>
<tr><td><bean:message key="useradmin.passwordconfirm.label"/></td><td><input type="password" name="userPasswordConfirm"></td></tr>
<% } %>
<tr><td><bean:message key="useradmin.role.label"/></td><td><input type="text" name="systemRoleId" value="<%= form.getSystemRoleId() %>"></td></tr>
</table>
<input type="submit" value="<bean:message key="useradmin.save.label"/>">
</form>
