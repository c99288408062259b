<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- A question for the question engine web service: its HTML, with the grade, hints or solution asked for. --%>
<%-- the question's relative addresses (modules/...) are from the application's root --%>
<base href="<%= request.getContextPath() %>/">
<%-- with the question's definition and version, which its dynamic part's "Check my work" and "Next Part" post to the grader --%>
<div id="question"><input type="hidden" name="version" value="<bean:write name="DisplayQuestionForm" property="version"/>">
<input type="hidden" name="questionDefinition" value="<bean:write name="DisplayQuestionForm" property="questionDefinition"/>">
<bean:write name="DisplayQuestionForm" property="content" filter="false"/></div>
<%-- the scripts and styles of the HTML5 questions posed --%>
<% StringBuffer html5Libs = new StringBuffer(); gateway.question.Html5Question.attachLibToSource(html5Libs, request); %><%= html5Libs %>
<logic:present name="hint" scope="request"><div id="hint"><bean:write name="hint" scope="request" filter="false"/></div></logic:present>
<logic:present name="solution" scope="request"><div id="solution"><bean:write name="solution" scope="request" filter="false"/></div></logic:present>
<logic:present name="dynamicQuestionGuidedSolution" scope="request"><div id="guidedSolution"><bean:write name="dynamicQuestionGuidedSolution" scope="request" filter="false"/></div></logic:present>
<logic:present name="stringResponse" scope="request"><div id="state"><bean:write name="stringResponse" scope="request"/></div></logic:present>
<div id="grade"><bean:write name="DisplayQuestionForm" property="grade"/></div>
<div id="feedback"><bean:write name="DisplayQuestionForm" property="feedback" filter="false" ignore="true"/></div>
