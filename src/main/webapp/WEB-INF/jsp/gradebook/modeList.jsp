<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<tiles:importAttribute ignore="true"/>
<form id="modeFilter" method="get" action="<tiles:getAsString name="action"/>">
<select name="mode"><option value="-1"><bean:message key="gradebook.allmodes.label"/></option>
<logic:iterate id="m" name="modeList" type="java.lang.Enum"><option value="<%= m.ordinal() %>"><%= m.name() %></option></logic:iterate>
</select>
<input type="submit" value="<bean:message key="gradebook.filter.label"/>">
</form>
