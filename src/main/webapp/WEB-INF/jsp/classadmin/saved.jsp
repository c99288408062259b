<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.session.Context" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<% Context ctx = Context.getContext(request); %>
<p><a id="classHomepage" href="${pageContext.request.contextPath}/modules/ClassHomepage.do?cid=<%= ctx.getCid() %>"><bean:message key="MenuItem.content.classhomepage"/></a></p>
