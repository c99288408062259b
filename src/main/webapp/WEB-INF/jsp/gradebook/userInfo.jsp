<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<tiles:importAttribute ignore="true"/>
<h3><bean:message key="gradebook.completed.label"/></h3>
<ul id="completedAsgns"><logic:present name="completedAsgns"><logic:iterate id="a" name="completedAsgns" type="com.tallezo.velrenor.pm.dto.AssignmentDTO"><li><bean:write name="a" property="name"/></li></logic:iterate></logic:present></ul>
<h3><bean:message key="gradebook.active.label"/></h3>
<ul id="activeAsgns"><logic:present name="activeAsgns"><logic:iterate id="a" name="activeAsgns" type="com.tallezo.velrenor.pm.dto.AssignmentDTO"><li><bean:write name="a" property="name"/>
<logic:equal name="forceGrade" value="true"><logic:notEqual name="isActive" value="true"> <a class="forceGrade" href="${pageContext.request.contextPath}/gradebook/ForceGrade.do?dispatch=assignment&amp;asgnid=${a.id}"><bean:message key="gradebook.forcegrade.label"/></a></logic:notEqual></logic:equal></li></logic:iterate></logic:present></ul>
