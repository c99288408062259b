<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<h2><bean:message key="roster.upload.title"/></h2>
<form id="rosterUpload" method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}">
<input type="file" name="rosterFile">
<label><input type="checkbox" name="generatePasswords" value="true"> <bean:message key="roster.generatepasswords.label"/></label>
<label><input type="checkbox" name="notifyUsers" value="true"> <bean:message key="roster.notifyusers.label"/></label>
<input type="submit" value="<bean:message key="roster.upload.label"/>">
</form>
