<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- A rubric, and the grading of an external assignment's record with it. --%>
<h2 id="rubricName"><bean:write name="RubricListForm" property="name"/></h2>
<p>Total points: <bean:write name="RubricListForm" property="totalPoints" ignore="true"/></p>
<div id="rubricContent"><bean:write name="RubricListForm" property="content" filter="false" ignore="true"/></div>
<form method="post" action="<%= request.getContextPath() %>/contentmanager/RubricList.do">
<input type="hidden" name="actionID" value="save">
<input type="hidden" name="rubricId" value="<bean:write name="RubricListForm" property="rubricId" ignore="true"/>">
<input type="hidden" name="trId" value="<bean:write name="RubricListForm" property="trId"/>">
<p>Result <input type="text" name="rubricResult" value="<bean:write name="RubricListForm" property="rubricResult" ignore="true"/>">
 Score <input type="text" name="score" value="<bean:write name="RubricListForm" property="score" ignore="true"/>">
 <input type="submit" value="Save"></p>
</form>
