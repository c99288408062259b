<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The checked roster (first step) or the applied one (second step). --%>
<% com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean bean =
     (com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean) (request.getAttribute("rosterValidationBean") != null
       ? request.getAttribute("rosterValidationBean") : session.getAttribute("rosterValidationBean")); %>
<h2><bean:message key="roster.result.title"/></h2>
<% if (bean != null) { %>
<p id="rosterCounts"><bean:message key="roster.update.count"/> <span id="toUpdate"><%= bean.getProfilesToUpdate() == null ? 0 : bean.getProfilesToUpdate().size() %></span>,
<bean:message key="roster.create.count"/> <span id="toCreate"><%= bean.getProfilesToCreate() == null ? 0 : bean.getProfilesToCreate().size() %></span>,
<bean:message key="roster.keep.count"/> <span id="toKeep"><%= bean.getProfilesToKeep() == null ? 0 : bean.getProfilesToKeep().size() %></span>,
<bean:message key="roster.invalid.count"/> <span id="invalid"><% int lines = 0;
  if (bean.getInvalidProfiles() != null) for (com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean.RosterError e : bean.getInvalidProfiles().values()) lines += e.getCount(); %><%= lines %></span></p>
<% } %>
<% if (request.getAttribute("rosterValidationBean") == null && bean != null) { %>
<form id="rosterConfirm" method="post" action="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}">
<input type="hidden" name="confirmed" value="true">
<input type="submit" value="<bean:message key="roster.confirm.label"/>">
</form>
<% } %>
