<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The address of the chosen file, handed to the page that opened the file browser. --%>
<p id="linkUrl"><bean:write name="WebSiteForm" property="linkUrl"/></p>
<script type="text/javascript">
if (window.opener && window.opener.setSelectedFile) { window.opener.setSelectedFile(document.getElementById('linkUrl').textContent); window.close(); }
</script>
