<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><tiles:getAsString name="title"/></title>
<style>
body { font-family: sans-serif; margin: 0; }
#header { background: #234; color: #fff; padding: 8px 12px; }
#header a { color: #fff; }
#menu { float: left; width: 220px; padding: 8px; background: #eef; min-height: 400px; }
#menu ul { padding-left: 16px; }
#body { margin-left: 240px; padding: 8px 12px; }
.error { color: #b00; }
.message { color: #070; }
table.list td, table.list th { border: 1px solid #ccc; padding: 2px 6px; }
</style>
</head>
<body>
<div id="header"><tiles:insert attribute="header"/></div>
<div id="menu"><tiles:insert attribute="menu"/></div>
<div id="body">
<div class="error"><html:errors/></div>
<div class="message"><html:messages id="msg" message="true"><div>${msg}</div></html:messages></div>
<tiles:insert attribute="body"/>
</div>
</body>
</html>
