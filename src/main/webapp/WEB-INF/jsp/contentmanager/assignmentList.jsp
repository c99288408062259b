<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<logic:present name="taClass" scope="request">
<h2 id="classTitle"><bean:write name="taClass" property="name" scope="request"/></h2>
<tiles:insert definition="gateway.assignmentlist" flush="false">
  <tiles:put name="classDTO" beanName="taClass" beanScope="request"/>
</tiles:insert>
</logic:present>
