<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The classes found (request attribute "list": search, delete or restore); delete and restore tick the classes to change. --%>
<% String list = (String) request.getAttribute("list"); String path = request.getContextPath() + request.getAttribute("javax.servlet.forward.servlet_path");
   String title = "search".equals(list) ? "MenuItem.actions.search_class.label" : "MenuItem.actions.find_classes_to_" + list + ".label";
   String button = "classadmin." + list + ".label"; %>
<h2><bean:message key="<%= title %>"/></h2>
<% if (!"restore".equals(list)) { %>
<form id="classSearch" method="get" action="<%= path %>">
<input type="text" name="searchString" value="<bean:write name="UserAdmin" property="searchString" scope="request" ignore="true"/>">
<input type="submit" value="<bean:message key="label.search"/>">
</form>
<% } %>
<logic:present name="classes" scope="request">
<form id="classList" method="post" action="<%= path %>">
<table id="classes" class="list">
<tr><th><bean:message key="classadmin.name.label"/></th><th><bean:message key="classadmin.courseid.label"/></th><th><bean:message key="classadmin.school.label"/></th></tr>
<logic:iterate id="c" name="classes" scope="request" type="com.tallezo.velrenor.pm.dto.ClassDTO">
<tr class="class"><td><%= "search".equals(list) ? "" : "<input type=\"checkbox\" name=\"selectedItems\" value=\"" + c.getCid() + "\"> " %><% if ("restore".equals(list)) { %><bean:write name="c" property="name"/><% } else { %><a href="${pageContext.request.contextPath}/modules/ClassHomepage.do?cid=${c.cid}"><bean:write name="c" property="name"/></a><% } %></td>
<td><bean:write name="c" property="courseId" ignore="true"/></td><td><bean:write name="c" property="school" ignore="true"/></td></tr>
</logic:iterate>
</table>
<% if (!"search".equals(list)) { %><input type="hidden" name="searchString" value="<bean:write name="UserAdmin" property="searchString" scope="request" ignore="true"/>">
<input type="submit" value="<bean:message key="<%= button %>"/>"><% } %>
</form>
</logic:present>
