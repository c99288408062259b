package com.tallezo.velrenor.systemadmin.struts.actionform;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.server.router.MapleCall;

import java.io.File;
import java.io.FileFilter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * Struts form bean for the system properties page. It holds the submitted settings as entered, and
 * validate() checks Maple or MapleNet reachability, the gateway path and the mail settings.
 */
public class SystemPropertiesActionForm extends ActionForm 
{
	private static final long serialVersionUID = 1L;
	// strings
	private String maplePath="";
	private String gatewayHomePath="";	
	private String schoolName="";
	private String mailDomainName="";
	private String mailServers="";
	private String mailFromAddress="";
	private String mailUserName="";
	private String mailPassword="";
	private int mailFormat;
	/**
	 * Values tested in validateMailHost are "mx_lookup" and "generic", compared without regard to
	 * case.
	 */
	private String mailHost;
	private boolean allowAnonymousHomepage;
	private short anonymousRole;
	private String timeZone="";
	
	// booleans
	private boolean ldapEnabled;
	private boolean encryptPasswords;
	
	//integers
	private String mapleMaxRestarts;
	private String mapleMaxServers;
	private String mapleCPULimit;
	private String mapleMinServers;
	private String maplePlotDrivers;
	private String maplePlotHeight;
	private String maplePlotWidth;
	private String mapleRetryDelay;
	private String mapleTimeLimit;
	private String mapleSizeLimit;
	private String maxUploadSize;
	private String usageLogSleep;
	private String maxUsers;
	
	// booleans
	private boolean mmlStretchy;
	private boolean useMathML;
	private boolean requireUserValidation; 
	private boolean allowSelfRegistration;
	private boolean useMaplenet;

	private String maplenetServer;
	private String maplenetPort;
	private String maplenetUsername;
	private String maplenetPassword;
	
	private boolean receiveFromAll;
	private boolean enableMaplenetWorksheetQuestion;
	private String maplenetWorksheetServer;
	private String maplenetWorksheetPort;
	
	private boolean mathAppSharedFileSystem;	
	private boolean filterStudentInput;	
	private boolean filterInstructorInput;	
	private String ipGroups;
	private String customCss;
	private String customHtmlHead;
	private String customHtmlFooter;
	private boolean showStudentID;
	private String fileExtensions;
	/**
	 * Uploaded logo file from a multipart request. It is null when no file was sent.
	 */
	private FormFile logoImg;
	/**
	 * When set, the saved logo is to be removed, independent of whether a new logoImg was
	 * uploaded.
	 */
	private boolean removeLogoImg;

	/** initial state (restore default values of checkboxes)
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		setLdapEnabled(false);
		setEncryptPasswords(false);
		setMmlStretchy(false);
		setUseMathML(false);
		setRequireUserValidation(false);
		setAllowSelfRegistration(false);
		setUseMaplenet(false);
	}

	/** validates the form input data.
	 */
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
	{
		ActionErrors errors = new ActionErrors();
		
		// validate the maple path.
		validateMaplePath( errors );
		
		// At this point errors holds only Maple path or MapleNet errors, since the list was just
		// created. Any of them adds one general message under "useMaplenet" as well as the
		// specific one under "maplePath".
		if( !errors.isEmpty() )
		{
			errors.add( "useMaplenet", new ActionMessage("SystemPropertiesForm.maple.general.error.msg") );
		}
		
		// validate the gateway path.
		File gatewayPath = new File( getGatewayHomePath() );
		if ( !gatewayPath.exists() )
        {
			errors.add( "gatewayHomePath", new ActionMessage("SystemPropertiesForm.path.invalid.msg") );
        }
		validateMailHost( errors );
		return errors;
	}
	
	/** validates the mail host settings.
	 */
	private void validateMailHost( ActionErrors errors)
	{
		// Only "mx_lookup" and "generic" (any case) are checked. A null or any other mailHost adds
		// no errors, since equalsIgnoreCase returns false for null.
		if ( "mx_lookup".equalsIgnoreCase(this.getMailHost()) )
		{			
			// if the user chose MX lookup as the mailhost, they must specify the domain name
			// for the lookup
			if ( this.getMailDomainName() == null || this.getMailDomainName().trim().length() == 0 )
			{
				errors.add( "mailHostMX", new ActionMessage("SystemPropertiesForm.mailDomainName.required.msg") );
			}
		}
		else if ( "generic".equalsIgnoreCase(this.getMailHost()) )
		{
			// if the user chose generic, they must specify one mail server (otherwise mail won't work)
			if ( this.getMailServers() == null || this.getMailServers().trim().length() == 0 ){
				errors.add( "mailHostGeneric", new ActionMessage("SystemPropertiesForm.mailServers.required.msg") );

			}
			
			// Generic mode needs both a server list and a From address. Each missing one adds its
			// own error, so both can be reported at once.
			if ( this.getMailFromAddress() == null || this.getMailFromAddress().trim().length() == 0 ){
				errors.add( "mailFromAddress", new ActionMessage("SystemPropertiesForm.mailFromAddress.required.msg") );
				
			}
		}
	}

	/** validates the maplePath field input.
	 * We will do a sanity check on the maple path specified
	 * by the user to ensure that the path exists and is valid.
	 */
	private void validateMaplePath( ActionErrors errors )
	{
		// MapleNet and a local Maple path are mutually exclusive checks. When MapleNet is on,
		// maplePath itself is not checked for existence.
		if ( isUseMaplenet() )
		{
			MapleCall caller = new MapleCall();
			// The port must parse as an int: a null or non-numeric value is reported as the
			// MapleNet form error without attempting a connection.
			Integer port = null;
			try
			{
				port = Integer.valueOf(this.getMaplenetPort());
			}
			catch ( NumberFormatException e )
			{
				port = null;
			}
			if ( port == null || ! caller.verifyMapleNetConnection(this.getMaplenetServer(), port.intValue(), this.getMaplenetUsername(), this.getMaplenetPassword()) )
			{
				// this is a 'special' case where we will report the 'complete' error here
				errors.add("maplePath", new ActionMessage("SystemPropertiesForm.maplenet.error.msg"));
			}
		}
		else
		{
			// A path that does not exist fails before any attempt to start Maple.
			File maplePath = new File( this.getMaplePath() );
			if ( !maplePath.exists())
			{
				errors.add( "maplePath", new ActionMessage("SystemPropertiesForm.path.invalid.msg") );
			}
			else
			{
				// The flag records that MAPLE_MAX_SERVERS was raised here, so only a value changed
				// by this check is put back afterwards. A configured nonzero value is left as it
				// is.
				boolean flag=false;
				
				// With a maximum of 0 servers the check below could not start Maple, so the limit
				// is raised to 1 just for the test.
				if (VelreNorSystemConfiguration.getMAPLE_MAX_SERVERS() == 0)
				{
					VelreNorSystemConfiguration.setMAPLE_MAX_SERVERS( 1);
					flag = true;
				}
				// Try to start up a connection, we merely want to check we can start Maple successfully
				MapleCall caller = new MapleCall();
				
				if ( ! caller.verifyMapleConnection(this.getMaplePath()) )
				{
					// this is a 'special' case where we will report the 'complete' error here
					errors.add("maplePath", new ActionMessage("SystemPropertiesForm.maple.error.msg"));
				}
				// This undoes the temporary raise: the limit goes back to 0 and the pool is shrunk
				// to 0. It runs whether or not the connection check passed.
				if (flag)
				{
					VelreNorSystemConfiguration.setMAPLE_MAX_SERVERS( 0);
					MapleCall.shrinkPool( 0);
				}
			}
		}
	}
	
	/** @return path to maple server
     */
	public String getMaplePath() 
	{
		return maplePath;
	}

	public void setMaplePath(String maplePath) 
	{
		this.maplePath = maplePath;
	}

	/** @return gateway home path
     */
	public String getGatewayHomePath() 
	{
		return gatewayHomePath;
	}

	public void setGatewayHomePath(String gatewayHomePath) 
	{
		this.gatewayHomePath = gatewayHomePath;
	}

	/** @return school/university name
     */
	public String getSchoolName() 
	{
		return schoolName;
	}

	public void setSchoolName(String schoolName) 
	{
		this.schoolName = schoolName;
	}
	
	/** @return domain name as used by MX lookup for determining mail server
     */
	public String getMailDomainName()
	{
		return mailDomainName;
	}

	public void setMailDomainName(String mailDomainName)
	{
		this.mailDomainName = mailDomainName;
	}

	public String getMailServers() 
	{
		return mailServers;
	}

	public void setMailServers(String mailServers) 
	{
		this.mailServers = mailServers;
	}
	
	/** @return 'From' address used for outgoing emails
     */
	public String getMailFromAddress() {
		return mailFromAddress;
	}

	public void setMailFromAddress(String mailFromAddress) {
		this.mailFromAddress = mailFromAddress;
	}

	/** @return user name used for outgoing emails
     */
	public String getMailUserName() 
	{
		return mailUserName;
	}

	public void setMailUserName(String mailUserName) 
	{
		this.mailUserName = mailUserName;
	}

	/** @return password used for outgoing emails
     */
	public String getMailPassword() 
	{
		return mailPassword;
	}
	
	public void setMailPassword(String mailPassword) 
	{
		this.mailPassword = mailPassword;
	}

	/** @return time zone
     */
	public String getTimeZone() 
	{
		return timeZone;
	}

	public void setTimeZone(String timeZone) 
	{
		this.timeZone = timeZone;
	}
	
	/** @return mail format
     */
	public int getMailFormat() 
	{
		return mailFormat;
	}

	public void setMailFormat(int mailFormat) 
	{
		this.mailFormat = mailFormat;
	}

	/** @return true if LDAP is enabled
     */
	public boolean isLdapEnabled() 
	{
		return ldapEnabled;
	}

	public void setLdapEnabled(boolean ldapEnabled) 
	{
		this.ldapEnabled = ldapEnabled;
	}

	/** @return true if passwords are to be encrypted.
     */
	public boolean isEncryptPasswords() 
	{
		return encryptPasswords;
	}

	public void setEncryptPasswords(boolean encryptPasswords) 
	{
		this.encryptPasswords = encryptPasswords;
	}

	/** @return max number of times Maple will restart
     */
	public String getMapleMaxRestarts() 
	{
		return mapleMaxRestarts;
	}

	public void setMapleMaxRestarts(String mapleMaxRestarts) 
	{
		this.mapleMaxRestarts = mapleMaxRestarts;
	}

	/** @return max number of Maple servers
     */
	public String getMapleMaxServers() 
	{
		return mapleMaxServers;
	}

	public void setMapleMaxServers(String mapleMaxServers) 
	{
		this.mapleMaxServers = mapleMaxServers;
	}
	
	/** @return min number of Maple servers
     */
	public String getMapleMinServers() 
	{
		return mapleMinServers;
	}

	public void setMapleMinServers(String mapleMinServers) 
	{
		this.mapleMinServers = mapleMinServers;
	}

	/** @return Maple plot drivers string
     */
	public String getMaplePlotDrivers() 
	{
		return maplePlotDrivers;
	}

	public void setMaplePlotDrivers(String maplePlotDrivers) 
	{
		this.maplePlotDrivers = maplePlotDrivers;
	}

	/** @return Maple plot height
     */
	public String getMaplePlotHeight() 
	{
		return maplePlotHeight;
	}

	public void setMaplePlotHeight(String maplePlotHeight) 
	{
		this.maplePlotHeight = maplePlotHeight;
	}

	/** @return Maple plot width
     */
	public String getMaplePlotWidth() 
	{
		return maplePlotWidth;
	}

	public void setMaplePlotWidth(String maplePlotWidth) 
	{
		this.maplePlotWidth = maplePlotWidth;
	}

	public String getIpGroups() {
		return ipGroups;
	}

	public void setIpGroups(String ipGroups) {
		this.ipGroups = ipGroups;
	}

	/** @return Maple retry delay
     */
	public String getMapleRetryDelay() 
	{
		return mapleRetryDelay;
	}

	public void setMapleRetryDelay(String mapleRetryDelay) 
	{
		this.mapleRetryDelay = mapleRetryDelay;
	}

	/** @return Maple time limit
     */
	public String getMapleTimeLimit() 
	{
		return mapleTimeLimit;
	}

	public void setMapleTimeLimit(String mapleTimeLimit) 
	{
		this.mapleTimeLimit = mapleTimeLimit;
	}

	/** @return Maple size limit
     */
	public String getMapleSizeLimit() 
	{
		return mapleSizeLimit;
	}

	public void setMapleSizeLimit(String mapleSizeLimit) 
	{
		this.mapleSizeLimit = mapleSizeLimit;
	}
	


	public String getMaxUploadSize() {
		return maxUploadSize;
	}
	public void setMaxUploadSize(String maxUploadSize) {
		this.maxUploadSize = maxUploadSize;
	}

	
	/** @return Usage Log sleep time
     */
	public String getUsageLogSleep() {
		return usageLogSleep;
	}
	public void setUsageLogSleep(String usageLogSleep) {
		this.usageLogSleep = usageLogSleep;
	}


	/** @return true if we should use the mml stretchy attribute.
     */
	public boolean isMmlStretchy() {
		return mmlStretchy;
	}

	public void setMmlStretchy(boolean mmlStretchy) {
		this.mmlStretchy = mmlStretchy;
	}

	/** @return true if MathML is used
     */
	public boolean isUseMathML() {
		return useMathML;
	}

	public void setUseMathML(boolean useMathML) {
		this.useMathML = useMathML;
	}

	public boolean isRequireUserValidation() {
		return requireUserValidation;
	}

	public void setRequireUserValidation(boolean requireUserValidation) {
		this.requireUserValidation = requireUserValidation;
	}

	public boolean isAllowSelfRegistration() {
		return allowSelfRegistration;
	}

	public void setAllowSelfRegistration(boolean allowSelfRegistration) {
		this.allowSelfRegistration = allowSelfRegistration;
	}

	public boolean isUseMaplenet() {
		return useMaplenet;
	}

	public void setUseMaplenet(boolean useMaplenet) {
		this.useMaplenet = useMaplenet;
	}

	public String getMaplenetServer() {
		return maplenetServer;
	}

	public void setMaplenetServer(String maplenetServer) {
		this.maplenetServer = maplenetServer;
	}

	public String getMaplenetPort() {
		return maplenetPort;
	}

	public void setMaplenetPort(String maplenetPort) {
		this.maplenetPort = maplenetPort;
	}

	public String getMaplenetUsername() {
		return maplenetUsername;
	}

	public void setMaplenetUsername(String maplenetUsername) {
		this.maplenetUsername = maplenetUsername;
	}

	public String getMaplenetPassword() {
		return maplenetPassword;
	}

	public void setMaplenetPassword(String maplenetPassword) {
		this.maplenetPassword = maplenetPassword;
	}

	public String getMapleCPULimit() {
		return mapleCPULimit;
	}

	public void setMapleCPULimit(String mapleCPULimit) {
		this.mapleCPULimit = mapleCPULimit;
	}

	public String getMailHost() {
		return mailHost;
	}

	public void setMailHost(String mailHost) {
		this.mailHost = mailHost;
	}
	
	public String getMaxUsers() 
	{
		return maxUsers;
	}
	
	public void setMaxUsers(String maxUsers) 
	{
		this.maxUsers = maxUsers;
	}

	public boolean isShowStudentID() {
		return showStudentID;
	}

	public void setShowStudentID(boolean showStudentID) {
		this.showStudentID = showStudentID;
	}

	public String getFileExtensions() {
		return fileExtensions;
	}

	public void setFileExtensions(String fileExtensions) {
		this.fileExtensions = fileExtensions;
	}

	public FormFile getLogoImg() {
		return logoImg;
	}

	public void setLogoImg( FormFile uploadFile)
	{
		this.logoImg = uploadFile;
	}
	
	public boolean isRemoveLogoImg()
	{
		return this.removeLogoImg;
	}
	public void setRemoveLogoImg( boolean removeLogo)
	{
		this.removeLogoImg = removeLogo;
	}
	/**
	 * look for the logo images and return true if there is one saved on the server
	 * @return true if a logo image is saved on the server
	 */
	public boolean isHasLogoImg(){
		try{
			String dirName = 
				SystemConf.RECORDS.getCanonicalPath() + '/'
				+ "instance_logo";
			File dir = new File(dirName);
			if (dir.exists()) { // directory must exist; otherwise we are not using logos

				// Only the base name is fixed; any extension matches, so one logo of any image
				// type is detected.
				FileFilter fileFilter = new WildcardFileFilter("logoImg.*");
				File[] files = dir.listFiles(fileFilter);
				if (files.length > 0) { // a logo is saved
					return true; 
				} else { // file does not exist
					return false;
				}
			} else {
				return false;
			}
		}catch (Exception e){
			return false;
		}
	}

	public boolean isReceiveFromAll() {
		return receiveFromAll;
	}

	public void setReceiveFromAll(boolean receiveFromAll) {
		this.receiveFromAll = receiveFromAll;
	}

	public boolean isEnableMaplenetWorksheetQuestion() {
		return enableMaplenetWorksheetQuestion;
	}

	public void setEnableMaplenetWorksheetQuestion(
			boolean enableMaplenetWorksheetQuestion) {
		this.enableMaplenetWorksheetQuestion = enableMaplenetWorksheetQuestion;
	}

	public String getMaplenetWorksheetServer() {
		return maplenetWorksheetServer;
	}

	public void setMaplenetWorksheetServer(String maplenetWorksheetServer) {
		this.maplenetWorksheetServer = maplenetWorksheetServer;
	}

	public String getMaplenetWorksheetPort() {
		return maplenetWorksheetPort;
	}

	public void setMaplenetWorksheetPort(String maplenetWorksheetPort) {
		this.maplenetWorksheetPort = maplenetWorksheetPort;
	}

	public boolean isMathAppSharedFileSystem() {
		return mathAppSharedFileSystem;
	}

	public void setMathAppSharedFileSystem(boolean mathAppSharedFileSystem) {
		this.mathAppSharedFileSystem = mathAppSharedFileSystem;
	}

	public boolean isFilterStudentInput() {
		return filterStudentInput;
	}

	public void setFilterStudentInput(boolean filterStudentInput) {
		this.filterStudentInput = filterStudentInput;
	}

	public boolean isFilterInstructorInput() {
		return filterInstructorInput;
	}

	public void setFilterInstructorInput(boolean filterInstructorInput) {
		this.filterInstructorInput = filterInstructorInput;
	}

	public String getCustomCss() {
		return customCss;
	}

	public void setCustomCss(String customCss) {
		this.customCss = customCss;
	}

	public boolean isAllowAnonymousHomepage() {
		return allowAnonymousHomepage;
	}

	public void setAllowAnonymousHomepage(boolean allowAnonymousHomepage) {
		this.allowAnonymousHomepage = allowAnonymousHomepage;
	}

	public short getAnonymousRole() {
		return anonymousRole;
	}

	public void setAnonymousRole(short anonymousRole) {
		this.anonymousRole = anonymousRole;
	}

	public String getCustomHtmlHead() {
		return customHtmlHead;
	}

	public void setCustomHtmlHead(String customHtmlHead) {
		this.customHtmlHead = customHtmlHead;
	}

	public String getCustomHtmlFooter() {
		return customHtmlFooter;
	}

	public void setCustomHtmlFooter(String customHtmlFooter) {
		this.customHtmlFooter = customHtmlFooter;
	}
	
}
