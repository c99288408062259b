<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<tiles:importAttribute ignore="true"/>
<logic:present name="startError">
<p class="error"><bean:message key="login.gateway.unreachable"/></p>
</logic:present>
<logic:notPresent name="startError">
<h2><bean:message key="login.title"/></h2>
<form id="loginForm" method="post" action="${pageContext.request.contextPath}/login/login.do">
<logic:present name="referrer"><input type="hidden" name="referrer" value="<bean:write name="referrer"/>"></logic:present>
<table>
<tr><td><label for="login"><bean:message key="login.login.label"/></label></td><td><input type="text" id="login" name="login"></td></tr>
<tr><td><label for="password"><bean:message key="login.password.label"/></label></td><td><input type="password" id="password" name="password"></td></tr>
</table>
<input type="submit" value="<bean:message key="login.submit.label"/>">
</form>
</logic:notPresent>
