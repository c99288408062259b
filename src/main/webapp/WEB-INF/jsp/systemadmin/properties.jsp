<%@ page contentType="text/html; charset=UTF-8" import="com.tallezo.velrenor.systemadmin.struts.actionform.SystemPropertiesActionForm" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%! static String v(String s) { return s == null ? "" : org.apache.struts.util.ResponseUtils.filter(s); }
    static String checked(boolean b) { return b ? " checked" : ""; } %>
<tiles:importAttribute ignore="true"/>
<% SystemPropertiesActionForm p = (SystemPropertiesActionForm) request.getAttribute("SystemPropertiesForm");
   if (p == null) p = new SystemPropertiesActionForm(); %>
<h2><bean:message key="MenuItem.systemadmin.settings.label"/></h2>
<form id="propertiesForm" method="post" action="${pageContext.request.contextPath}/systemadmin/SaveSystemProperties.do">
<input type="hidden" name="dispatch" value="save">
<table>
<tr><td>gatewayHomePath</td><td><input type="text" name="gatewayHomePath" value="<%= v(p.getGatewayHomePath()) %>"></td></tr>
<tr><td>maplePath</td><td><input type="text" name="maplePath" value="<%= v(p.getMaplePath()) %>"></td></tr>
<tr><td>schoolName</td><td><input type="text" name="schoolName" value="<%= v(p.getSchoolName()) %>"></td></tr>
<tr><td>timeZone</td><td><select name="timeZone">
<logic:iterate id="z" name="common_zones" type="com.tallezo.velrenor.systemadmin.tiles.Zone"><option value="<%= v(z.getId()) %>"<%= z.getId().equals(p.getTimeZone()) ? " selected" : "" %>><%= v(z.getLabel()) %></option></logic:iterate>
</select></td></tr>
<tr><td>mailHost</td><td><select name="mailHost"><option value="generic"<%= "mx_lookup".equalsIgnoreCase(p.getMailHost()) ? "" : " selected" %>>generic</option><option value="mx_lookup"<%= "mx_lookup".equalsIgnoreCase(p.getMailHost()) ? " selected" : "" %>>mx_lookup</option></select></td></tr>
<tr><td>mailServers</td><td><input type="text" name="mailServers" value="<%= v(p.getMailServers()) %>"></td></tr>
<tr><td>mailFromAddress</td><td><input type="text" name="mailFromAddress" value="<%= v(p.getMailFromAddress()) %>"></td></tr>
<tr><td>mailDomainName</td><td><input type="text" name="mailDomainName" value="<%= v(p.getMailDomainName()) %>"></td></tr>
<tr><td>mailUserName</td><td><input type="text" name="mailUserName" value="<%= v(p.getMailUserName()) %>"></td></tr>
<tr><td>mailPassword</td><td><input type="password" name="mailPassword" value="<%= v(p.getMailPassword()) %>"></td></tr>
<tr><td>mailFormat</td><td><input type="text" name="mailFormat" value="<%= p.getMailFormat() %>"></td></tr>
<tr><td>maxUploadSize</td><td><input type="text" name="maxUploadSize" value="<%= v(p.getMaxUploadSize()) %>"></td></tr>
<tr><td>usageLogSleep</td><td><input type="text" name="usageLogSleep" value="<%= v(p.getUsageLogSleep()) %>"></td></tr>
<tr><td>ipGroups</td><td><input type="text" name="ipGroups" value="<%= v(p.getIpGroups()) %>"></td></tr>
<tr><td>mapleMaxServers</td><td><input type="text" name="mapleMaxServers" value="<%= v(p.getMapleMaxServers()) %>"></td></tr>
<tr><td>mapleMinServers</td><td><input type="text" name="mapleMinServers" value="<%= v(p.getMapleMinServers()) %>"></td></tr>
<tr><td>mapleMaxRestarts</td><td><input type="text" name="mapleMaxRestarts" value="<%= v(p.getMapleMaxRestarts()) %>"></td></tr>
<tr><td>mapleTimeLimit</td><td><input type="text" name="mapleTimeLimit" value="<%= v(p.getMapleTimeLimit()) %>"></td></tr>
<tr><td>mapleSizeLimit</td><td><input type="text" name="mapleSizeLimit" value="<%= v(p.getMapleSizeLimit()) %>"></td></tr>
<tr><td>mapleRetryDelay</td><td><input type="text" name="mapleRetryDelay" value="<%= v(p.getMapleRetryDelay()) %>"></td></tr>
<tr><td>maplePlotDrivers</td><td><input type="text" name="maplePlotDrivers" value="<%= v(p.getMaplePlotDrivers()) %>"></td></tr>
<tr><td>maplePlotHeight</td><td><input type="text" name="maplePlotHeight" value="<%= v(p.getMaplePlotHeight()) %>"></td></tr>
<tr><td>maplePlotWidth</td><td><input type="text" name="maplePlotWidth" value="<%= v(p.getMaplePlotWidth()) %>"></td></tr>
<tr><td>mapleCPULimit</td><td><input type="text" name="mapleCPULimit" value="<%= v(p.getMapleCPULimit()) %>"></td></tr>
<tr><td>maxUsers</td><td><input type="text" name="maxUsers" value="<%= v(p.getMaxUsers()) %>"></td></tr>
<tr><td>fileExtensions</td><td><input type="text" name="fileExtensions" value="<%= v(p.getFileExtensions()) %>"></td></tr>
<tr><td>anonymousRole</td><td><input type="text" name="anonymousRole" value="<%= p.getAnonymousRole() %>"></td></tr>
<tr><td>maplenetServer</td><td><input type="text" name="maplenetServer" value="<%= v(p.getMaplenetServer()) %>"></td></tr>
<tr><td>maplenetPort</td><td><input type="text" name="maplenetPort" value="<%= v(p.getMaplenetPort()) %>"></td></tr>
<tr><td>maplenetUsername</td><td><input type="text" name="maplenetUsername" value="<%= v(p.getMaplenetUsername()) %>"></td></tr>
<tr><td>maplenetPassword</td><td><input type="password" name="maplenetPassword" value="<%= v(p.getMaplenetPassword()) %>"></td></tr>
<tr><td>maplenetWorksheetServer</td><td><input type="text" name="maplenetWorksheetServer" value="<%= v(p.getMaplenetWorksheetServer()) %>"></td></tr>
<tr><td>maplenetWorksheetPort</td><td><input type="text" name="maplenetWorksheetPort" value="<%= v(p.getMaplenetWorksheetPort()) %>"></td></tr>
<tr><td>customCss</td><td><textarea name="customCss" rows="3" cols="60"><%= v(p.getCustomCss()) %></textarea></td></tr>
<tr><td>customHtmlHead</td><td><textarea name="customHtmlHead" rows="3" cols="60"><%= v(p.getCustomHtmlHead()) %></textarea></td></tr>
<tr><td>customHtmlFooter</td><td><textarea name="customHtmlFooter" rows="3" cols="60"><%= v(p.getCustomHtmlFooter()) %></textarea></td></tr>
<tr><td colspan="2">
<label><input type="checkbox" name="ldapEnabled" value="true"<%= checked(p.isLdapEnabled()) %>> ldapEnabled</label>
<label><input type="checkbox" name="requireUserValidation" value="true"<%= checked(p.isRequireUserValidation()) %>> requireUserValidation</label>
<label><input type="checkbox" name="allowSelfRegistration" value="true"<%= checked(p.isAllowSelfRegistration()) %>> allowSelfRegistration</label>
<label><input type="checkbox" name="useMaplenet" value="true"<%= checked(p.isUseMaplenet()) %>> useMaplenet</label>
<label><input type="checkbox" name="showStudentID" value="true"<%= checked(p.isShowStudentID()) %>> showStudentID</label>
<label><input type="checkbox" name="receiveFromAll" value="true"<%= checked(p.isReceiveFromAll()) %>> receiveFromAll</label>
<label><input type="checkbox" name="allowAnonymousHomepage" value="true"<%= checked(p.isAllowAnonymousHomepage()) %>> allowAnonymousHomepage</label>
<label><input type="checkbox" name="filterStudentInput" value="true"<%= checked(p.isFilterStudentInput()) %>> filterStudentInput</label>
<label><input type="checkbox" name="filterInstructorInput" value="true"<%= checked(p.isFilterInstructorInput()) %>> filterInstructorInput</label>
<label><input type="checkbox" name="enableMaplenetWorksheetQuestion" value="true"<%= checked(p.isEnableMaplenetWorksheetQuestion()) %>> enableMaplenetWorksheetQuestion</label>
<label><input type="checkbox" name="mathAppSharedFileSystem" value="true"<%= checked(p.isMathAppSharedFileSystem()) %>> mathAppSharedFileSystem</label>
</td></tr>
</table>
<input type="submit" value="<bean:message key="systemadmin.save.label"/>">
</form>
<form id="configurationForm" method="post" action="${pageContext.request.contextPath}/systemadmin/SystemConfiguration.do">
<bean:message key="systemadmin.configuration.label"/> <input type="text" name="gatewayHomePath" value="<%= v(p.getGatewayHomePath()) %>">
<input type="submit" value="<bean:message key="systemadmin.save.label"/>">
</form>
