<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The feedback on a graded dynamic question, built by DynamicInline.commentOnResponse: each
     section's responses, its answer and grade, the total, the question's comment and the hints used. --%>
<table class="dynamicFeedback" cellpadding="10">
<logic:iterate id="section" name="commentsOnResponse" property="gradingComments">
<tr><td><bean:write name="section" property="responseHtml" filter="false"/></td>
<logic:equal name="section" property="textOnly" value="false">
<logic:notEqual name="commentsOnResponse" property="ansPolicy" value="NEVER">
<td><b><bean:message key="Blanks.CorrectResponse"/>:</b> <bean:write name="section" property="answerHtml" filter="false"/></td>
</logic:notEqual>
<td><bean:write name="section" property="gradeComputation" filter="false"/> <bean:write name="section" property="errorMsg" filter="false" ignore="true"/></td>
</logic:equal></tr>
</logic:iterate>
<tr><td colspan="3"><bean:write name="commentsOnResponse" property="totalGradeComputation" filter="false"/></td></tr>
<logic:notEqual name="commentsOnResponse" property="cmtPolicy" value="NEVER">
<logic:notEmpty name="commentsOnResponse" property="comment">
<tr><td colspan="3"><bean:write name="commentsOnResponse" property="comment" filter="false"/></td></tr>
</logic:notEmpty>
</logic:notEqual>
<tr><td colspan="3" class="hints"><bean:write name="commentsOnResponse" property="hintsHtml" filter="false"/></td></tr>
</table>
