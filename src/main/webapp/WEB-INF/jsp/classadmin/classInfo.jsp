<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.classadmin.struts.actionform.ClassInfoForm,com.tallezo.velrenor.session.Context" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The class information form of a new class (classadmin/AddClass.do) or of the current class
     (classmanager/EditClass.do); it posts to SaveClass.do of the same module. --%>
<%! static String v(String s) { return s == null ? "" : org.apache.struts.util.ResponseUtils.filter(s); }
    static String checked(boolean b) { return b ? " checked" : ""; } %>
<% ClassInfoForm info = (ClassInfoForm) request.getAttribute("InfoForm");
   boolean add = info == null || info.getClassId() <= 0;
   if (info == null) { info = new ClassInfoForm(); info.reset(null, request); info.setAllowDrop(true); info.setDefaultRoleId(4L); }
   Context ctx = Context.getContext(request); %>
<h2><bean:message key="<%= add ? \"MenuItem.actions.add_class.label\" : \"classmanager.edit.title\" %>"/></h2>
<form id="classForm" method="post" action="SaveClass.do">
<input type="hidden" name="classId" value="<%= add ? 0 : info.getClassId() %>">
<input type="hidden" name="parent" value="-1">
<% if (add) { %><input type="hidden" name="updateInstructor" value="true"><input type="hidden" name="uid" value="<%= v(ctx.getUser().getUid()) %>"><% } %>
<table>
<tr><td><bean:message key="classadmin.name.label"/></td><td><input type="text" name="className" value="<%= v(info.getClassName()) %>"></td></tr>
<tr><td><bean:message key="classadmin.shortname.label"/></td><td><input type="text" name="classShortName" value="<%= v(info.getClassShortName()) %>"></td></tr>
<tr><td><bean:message key="classadmin.courseid.label"/></td><td><input type="text" name="courseId" value="<%= v(info.getCourseId()) %>"></td></tr>
<tr><td><bean:message key="classadmin.school.label"/></td><td><input type="text" name="school" value="<%= v(info.getSchool()) %>"></td></tr>
<tr><td><bean:message key="classadmin.description.label"/></td><td><textarea name="description"><%= v(info.getDescription()) %></textarea></td></tr>
<tr><td><bean:message key="classadmin.descriptionurl.label"/></td><td><input type="text" name="descriptionUrl" value="<%= v(info.getDescriptionUrl()) %>"> <input type="text" name="descriptionUrlText" value="<%= v(info.getDescriptionUrlText()) %>"></td></tr>
<tr><td><bean:message key="classadmin.details.label"/></td><td><textarea name="detailsHtml"><%= v(info.getDetailsHtml()) %></textarea></td></tr>
<tr><td><bean:message key="classadmin.displaymode.label"/></td><td><select name="assignmentDisplayMode"><option value="0"<%= info.getAssignmentDisplayMode() == 0 ? " selected" : "" %>><bean:message key="ClassAdmin.assignmentDisplayMode.table"/></option><option value="1"<%= info.getAssignmentDisplayMode() == 1 ? " selected" : "" %>><bean:message key="ClassAdmin.assignmentDisplayMode.tree"/></option></select></td></tr>
<tr><td><bean:message key="classadmin.weight.label"/></td><td><input type="text" name="weight" value="<%= info.getWeight() %>"></td></tr>
<tr><td><bean:message key="classadmin.defaultrole.label"/></td><td><input type="text" name="defaultRoleId" value="<%= info.getDefaultRoleId() %>"></td></tr>
<tr><td colspan="2">
<label><input type="checkbox" name="registrationLocked" value="true"<%= checked(info.isRegistrationLocked()) %>> <bean:message key="classadmin.registrationlocked.label"/></label>
<label><input type="checkbox" name="allowDrop" value="true"<%= checked(info.isAllowDrop()) %>> <bean:message key="classadmin.allowdrop.label"/></label>
<label><input type="checkbox" name="featured" value="true"<%= checked(info.isFeatured()) %>> <bean:message key="classadmin.featured.label"/></label>
<label><input type="checkbox" name="anonymousAccess" value="true"<%= checked(info.isAnonymousAccess()) %>> <bean:message key="classadmin.anonymous.label"/></label>
</td></tr>
</table>
<input type="submit" value="<bean:message key="classadmin.save.label"/>">
</form>
