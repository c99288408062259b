<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2><bean:message key="MenuItem.systemadmin.usage.label"/></h2>
<form id="usageForm" method="get" action="${pageContext.request.contextPath}/systemadmin/Usage.do">
<bean:message key="usage.start.label"/> <input type="text" name="start" value="<bean:write name="start" scope="request"/>">
<bean:message key="usage.end.label"/> <input type="text" name="end" value="<bean:write name="end" scope="request"/>">
<input type="submit" value="<bean:message key="usage.show.label"/>">
</form>
<logic:present name="oldest" scope="request"><p><bean:message key="usage.oldest.label"/> <bean:write name="oldest" property="logTime" format="yyyy-MM-dd HH:mm" scope="request"/></p></logic:present>
<logic:present name="usage" scope="request">
<p id="maxCount"><bean:message key="usage.maxcount.label"/> <bean:write name="maxCount" scope="request"/></p>
<table id="usage" class="list">
<tr><th><bean:message key="usage.time.label"/></th><th><bean:message key="usage.count.label"/></th><th><bean:message key="usage.started.label"/></th><th><bean:message key="usage.finished.label"/></th><th><bean:message key="usage.logins.label"/></th><th></th></tr>
<logic:iterate id="u" name="usage" scope="request" type="com.tallezo.velrenor.pm.dto.UsageDTO">
<tr class="usage"><td><bean:write name="u" property="logTime" format="yyyy-MM-dd HH:mm:ss"/></td><td><bean:write name="u" property="count"/></td><td><bean:write name="u" property="startedAssignments"/></td><td><bean:write name="u" property="finishedAssignments"/></td><td><bean:write name="u" property="logins"/></td><td><logic:equal name="u" property="restart" value="true"><bean:message key="usage.restart.label"/></logic:equal></td></tr>
</logic:iterate>
</table>
</logic:present>
