<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<logic:notPresent name="user" scope="request"><p class="error"><bean:message key="invalid.lookup.msg"/></p></logic:notPresent>
<logic:present name="user" scope="request">
<tiles:insert definition="gradebook.infopanel" flush="false"/>
<tiles:insert definition="gradebook.userinfo" flush="false"/>
</logic:present>
