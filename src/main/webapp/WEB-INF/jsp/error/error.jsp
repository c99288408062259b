<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2 id="errorPage"><bean:message key="error.title"/></h2>
<logic:present name="error.msg" scope="request"><p class="error"><bean:write name="error.msg" scope="request" filter="false"/></p></logic:present>
<logic:present name="errorMessage" scope="request"><p class="error"><bean:write name="errorMessage" scope="request"/></p></logic:present>
