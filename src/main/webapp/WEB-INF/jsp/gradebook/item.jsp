<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2><bean:message key="gradebook.regrade.title"/></h2>
<logic:present name="questionDetail" scope="request">
<div id="questionDetail">
<div class="response"><bean:write name="questionDetail" property="response" scope="request" filter="false"/></div>
<p><bean:message key="gradebook.grade.label"/>: <span id="itemGrade"><bean:write name="questionDetail" property="grade" scope="request"/></span></p>
<p><bean:message key="gradebook.comment.label"/>: <span id="itemComment"><bean:write name="questionDetail" property="comment" scope="request" ignore="true"/></span></p>
</div>
</logic:present>
