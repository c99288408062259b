<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- A question previewed for grading: the question as HTML in a form that grades the response. --%>
<%-- the question's relative addresses (modules/...) are from the application's root --%>
<base href="<%= request.getContextPath() %>/">
<script type="text/javascript" src="modules/scripts/frame.js"></script>
<form method="post" action="<%= request.getContextPath() %>/contentmanager/DisplayQuestion.do" id="questionForm">
<input type="hidden" name="actionID" value="grade">
<input type="hidden" name="questionId" value="<bean:write name="DisplayQuestionForm" property="questionId"/>">
<input type="hidden" name="version" value="<bean:write name="DisplayQuestionForm" property="version"/>">
<input type="hidden" name="questionDefinition" value="<bean:write name="DisplayQuestionForm" property="questionDefinition"/>">
<div id="question"><bean:write name="DisplayQuestionForm" property="content" filter="false"/></div>
<p><input type="submit" id="gradeButton" value="Grade"></p>
</form>
