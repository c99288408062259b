<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- What keeps the student from the assignment (StudentGateway.retrictedAssignmentRedirect), above the frame with its buttons. --%>
<div id="authorizeMessage"><%= request.getAttribute("authorizeMessage") %></div>
<tiles:insert definition="assignment.frame" flush="false"/>
