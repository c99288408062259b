<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The grade of a previewed question, with the feedback on the response. --%>
<%-- the feedback's relative addresses (modules/...) are from the application's root --%>
<base href="<%= request.getContextPath() %>/">
<p>Grade: <span id="grade"><bean:write name="DisplayQuestionForm" property="grade"/></span></p>
<div id="feedback"><bean:write name="DisplayQuestionForm" property="feedback" filter="false"/></div>
<%-- the scripts and styles of the HTML5 questions shown --%>
<% StringBuffer html5Libs = new StringBuffer(); gateway.question.Html5Question.attachLibToSource(html5Libs, request); %><%= html5Libs %>
<form method="post" action="<%= request.getContextPath() %>/contentmanager/DisplayQuestion.do">
<input type="hidden" name="actionID" value="display">
<input type="hidden" name="questionId" value="<bean:write name="DisplayQuestionForm" property="questionId"/>">
<input type="hidden" name="questionDefinition" value="<bean:write name="DisplayQuestionForm" property="questionDefinition"/>">
<p><input type="submit" value="Try again"></p>
</form>
