<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2><bean:message key="systemadmin.configuration.label"/></h2>
<form id="configurationForm" method="post" action="${pageContext.request.contextPath}/systemadmin/SystemConfiguration.do">
<input type="text" name="gatewayHomePath" value="<bean:write name="SystemConfigurationForm" property="gatewayHomePath" scope="request" ignore="true"/>">
<input type="submit" value="<bean:message key="systemadmin.save.label"/>">
</form>
