<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<logic:notEmpty name="taClass" property="detailsHtml" scope="request"><div class="details"><bean:write name="taClass" property="detailsHtml" filter="false" scope="request"/></div></logic:notEmpty>
<tiles:insert definition="gateway.assignmentlist" flush="false">
  <tiles:put name="classDTO" beanName="taClass" beanScope="request"/>
</tiles:insert>
