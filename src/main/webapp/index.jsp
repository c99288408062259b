<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>VelreNor</title></head>
<body><p>VelreNor is running.</p></body></html>
