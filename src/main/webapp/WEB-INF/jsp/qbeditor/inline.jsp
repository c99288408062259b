<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The question editor: type (Inline for a new question), name and text of the question (its parts are written inline), comment, algorithm and solution. --%>
<form method="post" action="<%= request.getContextPath() %>/qbeditor/SaveInline.do" id="inlineForm">
<input type="hidden" name="mode" value="<logic:present name="questionForm"><bean:write name="questionForm" property="mode" ignore="true"/></logic:present><logic:notPresent name="questionForm">Inline</logic:notPresent>">
<input type="hidden" name="uid" value="<%= request.getParameter("uid") == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getParameter("uid")) %>">
<p>Name <input type="text" name="name" value="<logic:present name="questionForm"><bean:write name="questionForm" property="name" ignore="true"/></logic:present>"></p>
<p>Question<br><textarea name="question" rows="10" cols="100"><logic:present name="question" scope="request"><bean:write name="question" scope="request"/></logic:present><logic:notPresent name="question" scope="request"><logic:present name="questionForm"><bean:write name="questionForm" property="question" ignore="true"/></logic:present></logic:notPresent></textarea></p>
<p>Comment<br><textarea name="comment" rows="3" cols="100"><logic:present name="questionForm"><bean:write name="questionForm" property="comment" ignore="true"/></logic:present></textarea></p>
<p>Algorithm<br><textarea name="algorithm" rows="5" cols="100"><logic:present name="questionForm"><bean:write name="questionForm" property="algorithm" ignore="true"/></logic:present></textarea></p>
<p>Solution<br><textarea name="solution" rows="3" cols="100"><logic:present name="questionForm"><bean:write name="questionForm" property="solution" ignore="true"/></logic:present></textarea></p>
<p><input type="submit" value="Save"></p>
</form>
