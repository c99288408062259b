<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %><%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A plain error page: request errorMessage, and either errorScript (a JavaScript action) or errorLink, labelled errorLabel. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Error</title></head>
<body>
<p id="errorMessage"><bean:write name="errorMessage" scope="request" ignore="true"/></p>
<logic:present name="errorScript" scope="request"><p><a href="javascript:<bean:write name="errorScript" scope="request"/>"><bean:write name="errorLabel" scope="request" ignore="true"/></a></p></logic:present>
<logic:present name="errorLink" scope="request"><p><a href="<bean:write name="errorLink" scope="request"/>"><bean:write name="errorLabel" scope="request" ignore="true"/></a></p></logic:present>
</body>
</html>
