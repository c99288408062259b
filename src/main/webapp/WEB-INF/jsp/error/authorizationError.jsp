<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2 id="authorizationError"><bean:message key="authorizationError.title"/></h2>
<p><bean:message key="authorizationError.message"/></p>
