<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- A question previewed for grading: the question as HTML in a form that grades the response. --%>
<%-- the question's relative addresses (modules/...) are from the application's root --%>
<base href="<%= request.getContextPath() %>/">
<%-- the functions of the questions' links and the equation editor's stand-in --%>
<script type="text/javascript" src="<%= request.getContextPath() %>/modules/scripts/frame.js"></script>
<form method="post" action="<%= request.getContextPath() %>/contentmanager/DisplayQuestion.do" id="questionForm">
<input type="hidden" name="actionID" value="grade">
<input type="hidden" name="questionId" value="<bean:write name="DisplayQuestionForm" property="questionId"/>">
<input type="hidden" name="version" value="<bean:write name="DisplayQuestionForm" property="version"/>">
<input type="hidden" name="questionDefinition" value="<bean:write name="DisplayQuestionForm" property="questionDefinition"/>">
<div id="question"><bean:write name="DisplayQuestionForm" property="content" filter="false"/></div>
<%-- the scripts and styles of the HTML5 questions posed --%>
<% StringBuffer html5Libs = new StringBuffer(); gateway.question.Html5Question.attachLibToSource(html5Libs, request); %><%= html5Libs %>
<p><input type="submit" id="gradeButton" value="Grade"></p>
</form>
