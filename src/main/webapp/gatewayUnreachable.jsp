<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown (named dispatcher GatewayUnreachable) while the gateway has not started. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Service unavailable</title></head>
<body>
<h2 id="gatewayUnreachable">The service is not available</h2>
<p>The system has not started or could not read its configuration. Please try again later, or ask your administrator.</p>
</body>
</html>
