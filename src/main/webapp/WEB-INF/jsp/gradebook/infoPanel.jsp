<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<tiles:importAttribute ignore="true"/>
<logic:present name="userInfo">
<div id="infoPanel">
<h2><bean:write name="userInfo" property="givenName" ignore="true"/> <bean:write name="userInfo" property="sn" ignore="true"/> (<span id="infoUid"><bean:write name="userInfo" property="uid"/></span>)</h2>
<table class="list">
<tr><td><bean:message key="gradebook.completed.label"/></td><td id="completed"><bean:write name="userInfo" property="completed"/></td></tr>
<tr><td><bean:message key="gradebook.active.label"/></td><td id="active"><bean:write name="userInfo" property="active"/></td></tr>
<tr><td><bean:message key="gradebook.reviewed.label"/></td><td id="reviewed"><bean:write name="userInfo" property="reviewed"/></td></tr>
<tr><td><bean:message key="gradebook.passed.label"/></td><td id="passed"><bean:write name="userInfo" property="passed"/></td></tr>
</table>
<logic:equal name="forceGrade" value="true"><p><a id="forceGradeUser" href="${pageContext.request.contextPath}/gradebook/ForceGrade.do?dispatch=user&amp;uid=${userInfo.uid}"><bean:message key="gradebook.forcegrade.label"/></a></p></logic:equal>
</div>
</logic:present>
