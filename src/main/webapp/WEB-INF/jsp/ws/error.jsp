<%@ page contentType="text/xml; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %><%--
 A web service's refusal, as WsUtils.reportError writes it: status code 1 and the action's errors
 (an invalid request where it saved none, as with no session). --%><Response>
  <status>
    <code>1</code>
    <message><html:messages id="error"><bean:write name="error"/></html:messages><logic:messagesNotPresent><bean:message key="msg.WS.Exception.InvalidRequest"/></logic:messagesNotPresent></message>
  </status>
</Response>
