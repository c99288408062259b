<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The address of the chosen file of the class web site, to be copied where it is to be linked. --%>
<p id="linkUrl"><bean:write name="WebSiteForm" property="linkUrl"/></p>
