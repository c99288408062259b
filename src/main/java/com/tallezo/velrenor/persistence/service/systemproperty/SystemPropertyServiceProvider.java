/*
 * Reads and writes the application's key/value system property rows through a SystemPropertyDAO,
 * and converts between those stored string values and a SystemPropertiesActionForm.
 * populateActionForm loads every row and routes each one through setPropertyValue into a typed
 * form field. updateProperties(form) goes the other way: it compares each stored row with its form
 * field, rewrites only the rows that differ, appends a PROPERTIES_UPDATED timestamp row, and saves
 * just that set. updateProperties(map) merges a plain key/value map into all rows, adds any new
 * keys, and saves the whole list. A few keys are converted rather than copied: booleans, the mail
 * format, the mail host, the usage-log interval (milliseconds stored, minutes shown) and the LDAP
 * switch, which also rewrites two other rows.
 */
package com.tallezo.velrenor.persistence.service.systemproperty;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.SystemPropertyDAO;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.SystemPropertyDTO;
import com.tallezo.velrenor.systemadmin.struts.actionform.SystemPropertiesActionForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Every public operation reads through the dao field and turns each DAOException into a
 * ServiceProviderException, so callers only ever deal with the service exception type.
 */
public class SystemPropertyServiceProvider extends BaseServiceProvider implements ISystemPropertyServiceProvider{
		
	/**
	 * Typed DAO used by every method below; it is assigned only in setDAO, through a cast, so
	 * passing any GenericDAO that is not a SystemPropertyDAO makes setDAO throw
	 * ClassCastException.
	 */
	SystemPropertyDAO dao;

	/**
	 * The constructor only hands the DAO to the base class and does not assign the field itself.
	 */
	public SystemPropertyServiceProvider(GenericDAO dao) {
		super(dao);
	}

	/**
	 * Gives the base class the same DAO instance this class uses, exposed as the generic type.
	 */
	protected GenericDAO dao() {
		return this.dao;
	}

	protected void setDAO(GenericDAO dao) {
		this.dao = (SystemPropertyDAO)dao;
	}

	/**
	 * Looks up one row with the key used as the DAO id. A DAOException is logged and then wrapped;
	 * this is the only method here that logs before rethrowing.
	 */
	public SystemPropertyDTO findByKey(String key)
			throws ServiceProviderException {
		try {
			return dao.findByID(key);
		} catch (DAOException e) {
			this.logger.error(e);
			throw new ServiceProviderException(e);
		}
	}
	
	/**
	 * Returns the stored rows as a key-to-value map. When two rows share a key, the later one in
	 * DAO order overwrites the earlier one in the map.
	 */
	public Map<String, String> retrieveProperties() throws ServiceProviderException {
        try {
            List<SystemPropertyDTO> systemPropertyList = dao.retrieveProperties();
            Map<String, String> systemProperties = new HashMap<String, String>(systemPropertyList.size());
            
            if (systemPropertyList != null) {
                for (SystemPropertyDTO systemPropertyDTO : systemPropertyList) {
                    systemProperties.put(systemPropertyDTO.getKey(), systemPropertyDTO.getValue());
                }

                return systemProperties;
            }
            
            return systemProperties;
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }        
    }
	
	
	/**
	 * Merges the caller's map into the stored rows. Example: stored {a=1, b=2} and input {b=3,
	 * c=4} give a=1, b=3 and a new c=4, plus the timestamp row. Every stored row is saved,
	 * including the unchanged a; keys missing from the input are left as they are, never deleted.
	 */
	public void updateProperties(Map<String, String> systemProperties) throws ServiceProviderException {
        try {
            List<SystemPropertyDTO> systemPropertyList = dao.retrieveProperties();
            // Index of the stored rows by key, so each incoming entry is matched in constant time.
            // With duplicate stored keys, only the last row is indexed and updated.
            Map<String, SystemPropertyDTO> hashTableProperties = new HashMap<String, SystemPropertyDTO>(systemPropertyList.size());

            //Populate hashtable
            Iterator<SystemPropertyDTO> iter = systemPropertyList.iterator();
            while (iter.hasNext()) {
                SystemPropertyDTO systemPropertyDTO = iter.next();
                hashTableProperties.put(systemPropertyDTO.getKey(), systemPropertyDTO);
            }

            SystemPropertyDTO systemPropertyDTO;

            //See if the user has modified any of the values of the currently defined properties.
            for (Map.Entry<String, String> entry : systemProperties.entrySet()) {
                // Keys are matched exactly here (case-sensitive), unlike the form-based update,
                // which uses equalsIgnoreCase.
                systemPropertyDTO = hashTableProperties.get(entry.getKey());
                if (systemPropertyDTO == null) {
                    //Not found , it's a new random property.                        
                    systemPropertyDTO = new SystemPropertyDTO();
                    systemPropertyDTO.setKey(entry.getKey());
                    systemPropertyDTO.setValue(entry.getValue());
                    // A new row gets only a key and a value, with no group, and is appended to the
                    // same list that is saved below.
                    systemPropertyList.add(systemPropertyDTO);
                } else {
                    if (!systemPropertyDTO.getValue().equals(entry.getValue())) {
                        // The indexed DTO is the same object held in systemPropertyList, so
                        // setting its value here already changes the list that gets saved.
                        systemPropertyDTO.setValue(entry.getValue());
                        //Dont need to update list.
                    }
                }
            }
            
            // The timestamp row is appended before saving, so it is written in the same save call
            // as the property rows.
            setModifiedDate(systemPropertyList);
            
            //update the properties
            dao.save(systemPropertyList);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
	
	/**
	 * Walks the stored rows, not the form fields, so a form field with no matching stored row is
	 * never written, and keys with no branch below are skipped. Keys are compared
	 * case-insensitively. Each branch sets the value and records the row only when it differs from
	 * the form, so the returned list holds just the changed rows, plus the LDAP rows when that
	 * switch flips, plus the timestamp row.
	 */
	public List<SystemPropertyDTO> updateProperties(SystemPropertiesActionForm form) throws ServiceProviderException {
        try {
            List<SystemPropertyDTO> systemPropertyList = dao.retrieveProperties();
            List<SystemPropertyDTO> newSystemPropertyList = new ArrayList<SystemPropertyDTO>();

            for (SystemPropertyDTO dto : systemPropertyList) {
                String key = dto.getKey();
                if (key.equalsIgnoreCase("MaplePath")) {
                    String maplepath = form.getMaplePath();
                    
                    // A null form value leaves this row unchanged. The MAPLENET and MATHAPP
                    // server, port, user and password branches apply the same guard. The other
                    // string branches have no such check: equals(null) is false there, so a null
                    // form value is written to the row.
                    if (maplepath != null && !dto.getValue().equals(maplepath)) {
                    	dto.setValue(maplepath);
                        newSystemPropertyList.add(dto);
                    }
                    
                }
                else if (key.equalsIgnoreCase("gatewayHomePath")){
                    if (!dto.getValue().equals(form.getGatewayHomePath())){
                    	dto.setValue(form.getGatewayHomePath());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("schoolName")){
                    if (!dto.getValue().equals(form.getSchoolName())){
                    	dto.setValue(form.getSchoolName());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MailDomainName")){
                    if (!dto.getValue().equals(form.getMailDomainName())){
                    	dto.setValue(form.getMailDomainName());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MailServers")){
                    if (!dto.getValue().equals(form.getMailServers())){
                    	dto.setValue(form.getMailServers());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MailFromAddress")){
                    if (!dto.getValue().equals(form.getMailFromAddress())){
                    	dto.setValue(form.getMailFromAddress());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MailUserName")){
                    if (!dto.getValue().equals(form.getMailUserName())){
                    	dto.setValue(form.getMailUserName());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MailPassword")){
                    if (!dto.getValue().equals(form.getMailPassword())){
                    	dto.setValue(form.getMailPassword());
                        newSystemPropertyList.add(dto);
                    }
                }
                // mail format 0 means text only
                else if(key.equalsIgnoreCase("MailTextOnly")){
                    // Stored "true" means text-only. Example: stored "true" with form format 1
                    // gives true != false, so the row becomes "false". Stored text other than
                    // "true" (in any case) parses as false.
                    if (Boolean.parseBoolean(dto.getValue()) != (form.getMailFormat() == 0)){
                        setBoolean(dto, (form.getMailFormat()==0));
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("timeZone")){
                    if (!dto.getValue().equals(form.getTimeZone())){
                        dto.setValue(form.getTimeZone());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("LDAP_ENABLED")){
                    if (Boolean.parseBoolean(dto.getValue()) != form.isLdapEnabled()){
                        // updateLDAP edits this row and also loads and edits two others; all three
                        // come back in the returned list and are saved together.
                        List<SystemPropertyDTO> updated = updateLDAP(dto, form.isLdapEnabled());
                        newSystemPropertyList.addAll(updated);
                    }
                }
                else if(key.equalsIgnoreCase("MAPLE_MAX_RESTARTS")){
                    if (!dto.getValue().equals(form.getMapleMaxRestarts())){
                    	dto.setValue(form.getMapleMaxRestarts());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MAPLE_MAX_SERVERS")){
                    if (!dto.getValue().equals(form.getMapleMaxServers())){
                        dto.setValue(form.getMapleMaxServers());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MAPLE_CPU_LIMIT")){
                    if (!dto.getValue().equals(form.getMapleCPULimit())){
                        dto.setValue(form.getMapleCPULimit());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MAPLE_MIN_SERVERS")){
                    if (!dto.getValue().equals(form.getMapleMinServers())){
                        dto.setValue(form.getMapleMinServers());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MAPLE_PLOT_HEIGHT")){
                    if (!dto.getValue().equals(form.getMaplePlotHeight())){
                    	dto.setValue(form.getMaplePlotHeight());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MAPLE_PLOT_WIDTH")){
                    if (!dto.getValue().equals(form.getMaplePlotWidth())){
                    	dto.setValue(form.getMaplePlotWidth());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("CUSTOM_CSS")){
                    if (!dto.getValue().equals(form.getCustomCss())){
                        dto.setValue(form.getCustomCss());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("CUSTOM_HTML_HEAD")){
                    if (!dto.getValue().equals(form.getCustomHtmlHead())){
                        dto.setValue(form.getCustomHtmlHead());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("CUSTOM_HTML_FOOTER")){
                    if (!dto.getValue().equals(form.getCustomHtmlFooter())){
                        dto.setValue(form.getCustomHtmlFooter());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("IP_GROUPS")){
                    if (!dto.getValue().equals(form.getIpGroups())){
                    	dto.setValue(form.getIpGroups());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MAPLE_RETRY_DELAY")){
                    if (!dto.getValue().equals(form.getMapleRetryDelay())){
                    	dto.setValue(form.getMapleRetryDelay());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MAPLE_TIME_LIMIT")){
                    if (!dto.getValue().equals(form.getMapleTimeLimit())){
                    	dto.setValue(form.getMapleTimeLimit());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MAPLE_SIZE_LIMIT")){
                    if (!dto.getValue().equals(form.getMapleSizeLimit())){
                    	dto.setValue(form.getMapleSizeLimit());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("MAPLE_PLOT_DRIVER")){
                    if (!dto.getValue().equals(form.getMaplePlotDrivers())){
                    	dto.setValue(form.getMaplePlotDrivers());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("MAX_UPLOAD_SIZE")) {
                    if (!dto.getValue().equals(form.getMaxUploadSize())) {
                        dto.setValue(form.getMaxUploadSize());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("maxUsers")){
                    if (!dto.getValue().equals(form.getMaxUsers())){
                    	dto.setValue(form.getMaxUsers());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("REQUIRE_USER_VALIDATION")){
                    if (Boolean.parseBoolean(dto.getValue()) != form.isRequireUserValidation()){
                        setBoolean(dto, form.isRequireUserValidation());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("ALLOW_ANONYMOUS_HOMEPAGE")){
                    if (Boolean.parseBoolean(dto.getValue()) != form.isAllowAnonymousHomepage()){
                        setBoolean(dto, form.isAllowAnonymousHomepage());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("ANONYMOUS_ROLE")){
                    // The role is compared as a number, so a stored "07" equals a form value of 7
                    // and is not rewritten. Stored text that is not a short makes Short.parseShort
                    // throw NumberFormatException, which this method does not catch.
                    if (Short.parseShort(dto.getValue()) != form.getAnonymousRole()){
                    	dto.setValue(new Short(form.getAnonymousRole()).toString());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("ALLOW_SELF_REGISTRATION")){
                    if (Boolean.parseBoolean(dto.getValue()) != form.isAllowSelfRegistration()){
                        setBoolean(dto, form.isAllowSelfRegistration());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if(key.equalsIgnoreCase("RECEIVE_FROM_ALL")){
                    if (Boolean.parseBoolean(dto.getValue()) != form.isReceiveFromAll()){
                        setBoolean(dto, form.isReceiveFromAll());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("USAGE_LOG_SLEEP")) {
                	// The form holds minutes as text. Example: "5" becomes 5 * 60 * 1000 = 300000,
                	// which is compared as text with the stored value, so a stored "300000" is
                	// left alone. A non-numeric form value throws NumberFormatException from
                	// parseInt.
                	Integer sleep = Integer.parseInt(form.getUsageLogSleep());
                	// change from minutes to milliseconds
                	sleep = sleep * 60 * 1000;
                	if (!dto.getValue().equals(sleep.toString())) {
                		dto.setValue(sleep.toString());
                		newSystemPropertyList.add(dto);
                	}
                }
                else if (key.equalsIgnoreCase("USE_MAPLENET")) {
                  if (Boolean.parseBoolean(dto.getValue()) != form.isUseMaplenet()) {
                        setBoolean(dto, form.isUseMaplenet());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("MAPLENET_SERVER")) {
                    if (form.getMaplenetServer() != null && !dto.getValue().equals(form.getMaplenetServer())) {
                    	dto.setValue(form.getMaplenetServer());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("MAPLENET_PORT")) {
                    if (form.getMaplenetPort() != null && !dto.getValue().equals(form.getMaplenetPort())) {
                    	dto.setValue(form.getMaplenetPort());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("ENABLE_MATHAPP_QUESTION")) {
                	if (Boolean.parseBoolean(dto.getValue()) != form.isEnableMaplenetWorksheetQuestion()) {
                		setBoolean(dto, form.isEnableMaplenetWorksheetQuestion());
                		newSystemPropertyList.add(dto);
                	}
                }
                else if (key.equalsIgnoreCase("MATHAPP_SERVER")) {
                	if (form.getMaplenetWorksheetServer() != null && !dto.getValue().equals(form.getMaplenetWorksheetServer())) {
                		dto.setValue(form.getMaplenetWorksheetServer());
                		newSystemPropertyList.add(dto);
                	}
                }
                else if (key.equalsIgnoreCase("MATHAPP_PORT")) {
                	if (form.getMaplenetWorksheetPort() != null && !dto.getValue().equals(form.getMaplenetWorksheetPort())) {
                		dto.setValue(form.getMaplenetWorksheetPort());
                		newSystemPropertyList.add(dto);
                	}
                }
                else if (key.equalsIgnoreCase("MATHAPP_SHARED_FILESYSTEM")) {
                	if (Boolean.parseBoolean(dto.getValue()) != form.isMathAppSharedFileSystem()) {
                		setBoolean(dto, form.isMathAppSharedFileSystem());
                		newSystemPropertyList.add(dto);
                	}
                }
                else if (key.equalsIgnoreCase("MAPLENET_USER")) {
                    if (form.getMaplenetUsername() != null && !dto.getValue().equals(form.getMaplenetUsername())) {
                    	dto.setValue(form.getMaplenetUsername());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("MAPLENET_PASSWORD")) {
                    if (form.getMaplenetPassword() != null && !dto.getValue().equals(form.getMaplenetPassword())) {
                    	dto.setValue(form.getMaplenetPassword());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("MailHostBean")) {
                    // The form's mail host choice is translated to an implementation name:
                    // "mx_lookup" maps to MXMailHostImpl and "generic" maps to
                    // GenericMailHostImpl, both matched case-insensitively. Any other form value,
                    // including null, leaves the row unchanged.
                    if ("mx_lookup".equalsIgnoreCase(form.getMailHost()) && !dto.getValue().equals("MXMailHostImpl")) {
                    	dto.setValue("MXMailHostImpl");
                        newSystemPropertyList.add(dto);
                    } else if ("generic".equalsIgnoreCase(form.getMailHost()) && !dto.getValue().equals("GenericMailHostImpl")) {
                    	dto.setValue("GenericMailHostImpl");
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("SHOW_STUDENT_ID")) {
                    if (Boolean.parseBoolean(dto.getValue()) != form.isShowStudentID()){
                        setBoolean(dto, form.isShowStudentID());
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("FILE_EXTENSIONS")) {
                    // The cleaned form text is compared with the stored, already-cleaned value, so
                    // input that differs only in case or spacing, e.g. "PDF" against a stored "pdf",
                    // is not counted as a change.
                    String cleanedExtensions = cleanFileExtensions(form.getFileExtensions());
                    if (!dto.getValue().equals(cleanedExtensions)) {
                        dto.setValue(cleanedExtensions);
                        newSystemPropertyList.add(dto);
                    }
                }
                else if (key.equalsIgnoreCase("FILTER_STUDENT_INPUT")) {
                	if (Boolean.parseBoolean(dto.getValue()) != form.isFilterStudentInput()) {
                		setBoolean(dto, form.isFilterStudentInput());
                		newSystemPropertyList.add(dto);
                	}
                }
                else if (key.equalsIgnoreCase("FILTER_INSTRUCTOR_INPUT")) {
                	if (Boolean.parseBoolean(dto.getValue()) != form.isFilterInstructorInput()) {
                		setBoolean(dto, form.isFilterInstructorInput());
                		newSystemPropertyList.add(dto);
                	}
                }
            }

            // The timestamp row is appended even when no property changed, so save always receives
            // at least one row and the returned list is never empty.
            setModifiedDate(newSystemPropertyList);
            
            //update only the modified properties.
            dao.save(newSystemPropertyList);
            // The list returned is the same list that was saved, timestamp row included.
            return newSystemPropertyList;
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
    
    /**
     * Appends a fresh PROPERTIES_UPDATED row in group "system", whose value is the current time in
     * epoch milliseconds written as decimal text. It changes the caller's list in place, so that
     * list must accept add.
     */
    public void setModifiedDate(List<SystemPropertyDTO> propertyList) {
    	SystemPropertyDTO dto = new SystemPropertyDTO();
    	dto.setKey("PROPERTIES_UPDATED");
    	dto.setValue(String.valueOf(System.currentTimeMillis()));
    	dto.setGroup("system");
    	propertyList.add(dto);
    }

    /**
     * Cleans up a comma delimited list of file extensions so that any empty elements or extra spaces are removed
     * and the remaining extensions are lower-cased.
     * 
     * @param fileExtensions The string containing the comma separated list of file extensions
     * @return A "cleaned" version of the String fileExtensions.
     */
    private static String cleanFileExtensions(final String fileExtensions) {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList; otherwise the
        // it.remove call below would throw UnsupportedOperationException.
        List<String> allowedFileExtensions = new ArrayList<String>(Arrays.asList(fileExtensions.split(",")));
        ListIterator<String> it = allowedFileExtensions.listIterator();
        
        while (it.hasNext()) {
            // Each element is trimmed, so entries made only of spaces become empty and are
            // removed. The rest are lower-cased in place through the iterator's set.
            String val = it.next().trim();
            if (val.isEmpty()) {
                it.remove();
            } else {
                it.set(val.toLowerCase());
            }
        }
        
        // Each extension is added with a ", " prefix, and the first two characters are cut off at
        // the end. Example: "PDF, ,Doc," splits into ["PDF", " ", "Doc"] (split drops the trailing
        // empty piece), cleans to ["pdf", "doc"], builds ", pdf, doc", and returns "pdf, doc".
        StringBuffer sb = new StringBuffer();
        for (String s: allowedFileExtensions) {
            sb.append(", " + s);
        }
        
        // With no extensions left the buffer is empty, so the result is an empty string rather
        // than an out-of-range substring call.
        return sb.length() > 2 ? sb.substring(2) : "";
    }
    /**
     * Writes exactly "true" or "false", the same text that Boolean.parseBoolean reads back in the
     * comparisons and in setPropertyValue.
     */
    private void setBoolean(SystemPropertyDTO dto, boolean formValue) {
        if (formValue)
        	dto.setValue("true");
        else
        	dto.setValue("false");
    }

    /**
     * Switches the authentication mode by loading the AuthenticationBean and ProfileImporterBean
     * rows with two separate findByKey reads and setting them, together with the LDAP_ENABLED row,
     * to the values for the requested mode. Nothing is saved here; the three edited rows are
     * returned so the caller saves them in its single save call.
     */
    private List<SystemPropertyDTO> updateLDAP(SystemPropertyDTO ldapDTO, boolean ldap_enabled) throws ServiceProviderException {
        List<SystemPropertyDTO> updated = new ArrayList<SystemPropertyDTO>(3);
        
        SystemPropertyDTO authenticationBean = findByKey("AuthenticationBean");
        SystemPropertyDTO profileImporterBean = findByKey("ProfileImporterBean");

        if (ldap_enabled) {
            //Switching from DB to LDAP
            authenticationBean.setValue("LDAPSecurityServiceImpl");
            profileImporterBean.setValue("LDAPProfileImporterServiceProvider");
            ldapDTO.setValue("true");
        } else {
            //Switching from LDAP to DB
            authenticationBean.setValue("DBSecurityServiceImpl");
            // In database mode the profile importer row is set to an empty string rather than
            // removed.
            profileImporterBean.setValue("");
            ldapDTO.setValue("false");
        }
        updated.add(authenticationBean);
        updated.add(profileImporterBean);
        updated.add(ldapDTO);

        return updated;
    }

	/**
	 * Builds a new form and fills it from every stored row. Form fields with no stored row keep
	 * the form's own defaults, and with duplicate keys the last row in DAO order wins.
	 */
	public SystemPropertiesActionForm populateActionForm() throws ServiceProviderException {
        try 
        {
            SystemPropertiesActionForm form = new SystemPropertiesActionForm();
            
            List<SystemPropertyDTO> systemPropertyList = dao.retrieveProperties();
            
            for (SystemPropertyDTO dto: systemPropertyList)
                setPropertyValue(form, dto);
            
            return form;
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }                
    }
	
	/**
	 * Null rows are skipped. Keys are matched case-insensitively, and a key with no branch leaves
	 * the form untouched.
	 */
	private void setPropertyValue(SystemPropertiesActionForm form, SystemPropertyDTO property) {
		if(property != null) {
			String key = property.getKey();
			String value = property.getValue();
    		if (key.equalsIgnoreCase("MaplePath")) {
    			form.setMaplePath(value);
    		} else if (key.equalsIgnoreCase("gatewayHomePath")) {
    			form.setGatewayHomePath(value);
    		} else if (key.equalsIgnoreCase("schoolName")) {
    			form.setSchoolName(value);
    		} else if (key.equalsIgnoreCase("MailDomainName")) {
    			form.setMailDomainName(value);
    		} else if (key.equalsIgnoreCase("MailServers")) {
    			form.setMailServers(value);
    		} else if (key.equalsIgnoreCase("MailFromAddress")) {
    			form.setMailFromAddress(value);
    		} else if (key.equalsIgnoreCase("MailUserName")) {
    			form.setMailUserName(value);
    		} else if (key.equalsIgnoreCase("MailPassword")) {
    			form.setMailPassword(value);
    		} else if (key.equalsIgnoreCase("MailTextOnly")) {
    			// This is the reverse of the mail format mapping in updateProperties(form): "true"
    			// shows as format 0, and anything else shows as format 1.
    			if (Boolean.parseBoolean(value))
    				form.setMailFormat(0);
    			else
    				form.setMailFormat(1);
    		} else if (key.equalsIgnoreCase("timeZone")) {
    			form.setTimeZone(value);
    		} else if (key.equalsIgnoreCase("LDAP_ENABLED")) {
    			form.setLdapEnabled(Boolean.parseBoolean(value));
    		} else if (key.equalsIgnoreCase("MAPLE_MAX_RESTARTS")) {
    			form.setMapleMaxRestarts(value);
    		} else if (key.equalsIgnoreCase("MAPLE_MAX_SERVERS")) {
    			form.setMapleMaxServers(value);
    		} else if (key.equalsIgnoreCase("MAPLE_CPU_LIMIT")) {
    			form.setMapleCPULimit(value);
    		} else if (key.equalsIgnoreCase("MAPLE_MIN_SERVERS")) {
    			form.setMapleMinServers(value);
    		} else if (key.equalsIgnoreCase("MAPLE_PLOT_HEIGHT")) {
    			form.setMaplePlotHeight(value);
    		} else if (key.equalsIgnoreCase("MAPLE_PLOT_WIDTH")) {
    			form.setMaplePlotWidth(value);
    		} else if (key.equalsIgnoreCase("CUSTOM_CSS")) {
    			form.setCustomCss(value);
    		} else if (key.equalsIgnoreCase("CUSTOM_HTML_HEAD")) {
    			form.setCustomHtmlHead(value);
    		} else if (key.equalsIgnoreCase("CUSTOM_HTML_FOOTER")) {
    			form.setCustomHtmlFooter(value);
    		} else if (key.equalsIgnoreCase("IP_GROUPS")) {
    			form.setIpGroups(value);
    		} else if (key.equalsIgnoreCase("MAPLE_RETRY_DELAY")) {
    			form.setMapleRetryDelay(value);
    		} else if (key.equalsIgnoreCase("MAPLE_TIME_LIMIT")) {
    			form.setMapleTimeLimit(value);
    		} else if (key.equalsIgnoreCase("MAPLE_SIZE_LIMIT")) {
    			form.setMapleSizeLimit(value);
    		} else if (key.equalsIgnoreCase("MAPLE_PLOT_DRIVER")) {
    			form.setMaplePlotDrivers(value);
    		} else if (key.equalsIgnoreCase("MAX_UPLOAD_SIZE")) {
    			form.setMaxUploadSize(value);
    		} else if (key.equalsIgnoreCase("maxUsers")) {
    			form.setMaxUsers(value);
    		} else if (key.equalsIgnoreCase("MML_STRETCHY")){
                form.setMmlStretchy(Boolean.parseBoolean(value));
            } else if (key.equalsIgnoreCase("USE_MATHML")){
                form.setUseMathML(Boolean.parseBoolean(value));
            } else if(key.equalsIgnoreCase("REQUIRE_USER_VALIDATION")){
                form.setRequireUserValidation(Boolean.parseBoolean(value));
            } else if(key.equalsIgnoreCase("ALLOW_SELF_REGISTRATION")){
                form.setAllowSelfRegistration(Boolean.parseBoolean(value));
            } else if(key.equalsIgnoreCase("ALLOW_ANONYMOUS_HOMEPAGE")){
                form.setAllowAnonymousHomepage(Boolean.parseBoolean(value));
            } else if(key.equalsIgnoreCase("ANONYMOUS_ROLE")){
                try{
                    // Example: a stored "abc" fails to parse, so the form shows role 0 instead of
                    // raising an error.
                    form.setAnonymousRole(Short.parseShort(value));
                }catch (NumberFormatException ex){
                    // invalid number set to default role;
                    form.setAnonymousRole((short)0);
                }
            } else if(key.equalsIgnoreCase("RECEIVE_FROM_ALL")){
                form.setReceiveFromAll(Boolean.parseBoolean(value));
            } else if (key.equalsIgnoreCase("USAGE_LOG_SLEEP")) {
            	Integer sleep = null;
            	try {
            		// An unparsable or missing value falls back to 120000 ms before conversion,
            		// which displays as 2.
            		sleep = Integer.parseInt(value);
            	} catch (NumberFormatException ex) {
            		// set as two minutes
            		sleep = 2 * 60 * 1000;
            	}
            	// now separate to minutes for form
            	sleep = sleep / (60 * 1000);
            	form.setUsageLogSleep(sleep.toString());
            } else if (key.equalsIgnoreCase("USE_MAPLENET")) {
            	form.setUseMaplenet(Boolean.parseBoolean(value));
            } else if (key.equalsIgnoreCase("MAPLENET_SERVER")) {
            	form.setMaplenetServer(value);
            } else if (key.equalsIgnoreCase("MAPLENET_PORT")) {
            	form.setMaplenetPort(value);
            } else if (key.equalsIgnoreCase("MAPLENET_USER")) {
                form.setMaplenetUsername(value);
            } else if (key.equalsIgnoreCase("MAPLENET_PASSWORD")) {
                form.setMaplenetPassword(value);
            } else if (key.equalsIgnoreCase("ENABLE_MATHAPP_QUESTION")) {
            	form.setEnableMaplenetWorksheetQuestion(Boolean.parseBoolean(value));
            } else if (key.equalsIgnoreCase("MATHAPP_SHARED_FILESYSTEM")) {
            	form.setMathAppSharedFileSystem(Boolean.parseBoolean(value));
            } else if (key.equalsIgnoreCase("FILTER_STUDENT_INPUT")) {
            	form.setFilterStudentInput(Boolean.parseBoolean(value));
            } else if (key.equalsIgnoreCase("FILTER_INSTRUCTOR_INPUT")) {
            	form.setFilterInstructorInput(Boolean.parseBoolean(value));
            } else if (key.equalsIgnoreCase("MATHAPP_SERVER")) {
            	form.setMaplenetWorksheetServer(value);
            } else if (key.equalsIgnoreCase("MATHAPP_PORT")) {
            	form.setMaplenetWorksheetPort(value);
            } else if (key.equalsIgnoreCase("MailHostBean")) {
                    // The comparison is case-insensitive and null-safe. Any value other than
                    // GenericMailHostImpl, including null, is shown as "mx_lookup".
                    if ("GenericMailHostImpl".equalsIgnoreCase(value)) {
                        form.setMailHost("generic");
                    } else {
                        form.setMailHost("mx_lookup");
                    }
            } else if (key.equalsIgnoreCase("SHOW_STUDENT_ID")) {
                    form.setShowStudentID(Boolean.parseBoolean(value));
            } else if (key.equalsIgnoreCase("FILE_EXTENSIONS")) {
                    // The stored text is shown unchanged; cleaning happens only when the form is
                    // saved through cleanFileExtensions.
                    form.setFileExtensions(value);
            }
	    }
    }
}
