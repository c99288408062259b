<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2><bean:message key="label.itemStatistics"/></h2>
<tiles:insert definition="gradebook.modelist" flush="false"><tiles:put name="action" value="QuestionStatistics.do"/></tiles:insert>
<form id="resultType" method="get" action="QuestionStatistics.do">
<select name="resultType"><option value="1"><bean:message key="gradebook.best.label"/></option><option value="2"><bean:message key="gradebook.latest.label"/></option><option value="3"><bean:message key="gradebook.earliest.label"/></option></select>
<input type="submit" value="<bean:message key="gradebook.filter.label"/>">
</form>
<tiles:insert definition="gradebook.statistics" flush="false"/>
