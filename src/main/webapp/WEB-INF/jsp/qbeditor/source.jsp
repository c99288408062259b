<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The source of a question (name=, value lines, @), saved as a new revision or a new question. --%>
<form method="post" action="<%= request.getContextPath() %>/qbeditor/SaveSource.do">
<textarea name="source" id="source" rows="25" cols="100"><logic:present name="source" scope="request"><bean:write name="source" scope="request" filter="false"/></logic:present><logic:notPresent name="source" scope="request"><logic:present name="EditSourceActionForm"><bean:write name="EditSourceActionForm" property="source"/></logic:present></logic:notPresent></textarea>
<p><input type="submit" id="saveSource" value="Save"></p>
</form>
