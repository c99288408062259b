<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Assignment</title>
<style>body { font-family: sans-serif; } #header { background: #234; color: #fff; padding: 8px; } #header a { color: #fff; } .disabled { color: #999; }</style>
</head>
<body>
<div id="header"><tiles:insert attribute="header"/></div>
<tiles:insert attribute="body"/>
</body>
</html>
