<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<tiles:importAttribute ignore="true"/>
<h2><bean:message key="gradebook.forcegrade.label"/>: <bean:write name="asgn" property="name" scope="request"/></h2>
<logic:present name="close" scope="request"><p id="forceGradeDone" class="message"><bean:message key="gradebook.forcegrade.done"/></p></logic:present>
<table id="activeRecords" class="list">
<logic:iterate id="tr" name="activeRecords" type="com.tallezo.velrenor.pm.dto.TestRecordDTO">
<tr class="record"><td><bean:write name="tr" property="user.uid"/></td></tr>
</logic:iterate>
</table>
<logic:notEmpty name="activeUsers"><p><bean:message key="gradebook.forcegrade.busy"/></p>
<ul><logic:iterate id="u" name="activeUsers" type="com.tallezo.velrenor.pm.dto.UserDTO"><li><bean:write name="u" property="uid"/></li></logic:iterate></ul></logic:notEmpty>
<form id="forceGradeForm" method="post" action="${pageContext.request.contextPath}/gradebook/ForceGrade.do">
<input type="hidden" name="dispatch" value="assignment"><input type="hidden" name="asgnid" value="${requestScope.asgn.id}">
<input type="submit" name="submit" value="<bean:message key="gradebook.forcegrade.label"/>">
</form>
