<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<tiles:importAttribute ignore="true"/>
<h2><bean:message key="gradebook.questionDetails.title"/></h2>
<logic:present name="questionTable"><table id="questionDetails" class="list">
<logic:iterate id="line" name="questionTable" property="userLines" type="com.tallezo.velrenor.gbk.questionDetails.gradeLine.QuestionLine">
<logic:iterate id="d" name="line" property="questionDetails" type="com.tallezo.velrenor.gbk.questionDetails.gradeLine.QuestionDetail">
<tr class="detail"><td><bean:write name="d" property="userId"/></td><td><bean:write name="d" property="searchableResponse" ignore="true"/></td>
<td><form method="post" action="${pageContext.request.contextPath}/gradebook/UpdateGradeItem.do">
<input type="hidden" name="trId" value="${d.trId}"><input type="hidden" name="position" value="${d.position}"><input type="hidden" name="userId" value="${d.userId}">
<input type="hidden" name="classId" value="${sessionScope.viewSearchForm.classId}"><input type="hidden" name="detailView" value="view.question.details">
<bean:message key="gradebook.grade.label"/> <input type="text" name="grade" value="${d.grade}" size="4">
<bean:message key="gradebook.comment.label"/> <input type="text" name="comment" value="<bean:write name="d" property="comment" ignore="true"/>">
<input type="submit" value="<bean:message key="gradebook.regrade.title"/>"></form></td></tr>
</logic:iterate></logic:iterate>
</table></logic:present>
