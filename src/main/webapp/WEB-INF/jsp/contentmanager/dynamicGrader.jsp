<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- A dynamic question after one of its sections was graded: the question with its hints and solution as asked. --%>
<div id="dynamicQuestion"><bean:write name="dynamicQuestionOutput" scope="request" filter="false"/></div>
