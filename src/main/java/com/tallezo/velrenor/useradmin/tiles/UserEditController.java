/*
 * Tiles controller that prepares the user add/edit page before it renders. It takes the
 * UserEditForm from the request or else the session and reads the tile's mode attribute. From the
 * user's privileges and the security and LDAP settings it builds a set of read-only property
 * names, which it writes to the form as a comma list and to the request as a map. It also clears
 * placeholder email and student ID values, sets whether validation is required, and loads the
 * custom user fields with this user's values into the request.
 */
package com.tallezo.velrenor.useradmin.tiles;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.ldap.TaLdapManager;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.userfield.IUserFieldServiceProvider;
import com.tallezo.velrenor.persistence.service.userfield.IUserFieldValueServiceProvider;
import com.tallezo.velrenor.pm.dto.UserFieldDTO;
import com.tallezo.velrenor.pm.dto.UserFieldValueDTO;
import com.tallezo.velrenor.roleprivileges.ProfilePrivilege;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.session.auth.SecurityService;
import com.tallezo.velrenor.session.auth.SecurityServiceFactory;
import com.tallezo.velrenor.useradmin.Constants;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;
import org.apache.struts.tiles.DirectStringAttribute;

public class UserEditController  extends ControllerSupport {

	/**
	 * @see org.apache.struts.tiles.Controller#execute(org.apache.struts.tiles.ComponentContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
	 */
	public void execute(
		ComponentContext tileContext,
		HttpServletRequest request,
		HttpServletResponse response,
		ServletContext servletContext)
		throws Exception {

		Map<String, String> readOnlyPrivilegesMap = new HashMap<String, String>();
		// A UserEditForm must already be stored in one of these scopes; the request copy wins when
		// both exist.
		UserEditActionForm form = (UserEditActionForm)((request.getAttribute("UserEditForm") != null) ? request.getAttribute("UserEditForm") : request.getSession().getAttribute("UserEditForm"));
		DirectStringAttribute modeAttribute;
		String mode ="";

		if((modeAttribute =(DirectStringAttribute) tileContext.getAttribute("mode")) != null){
			mode = modeAttribute.toString();
		}

		Context ctx = Context.getContext(request.getSession());

		// Add mode lets the uid be edited and gives a new user system role 4 when none is chosen;
		// any other mode, including a missing attribute, shows the existing uid read-only.
		if(mode.equalsIgnoreCase("add")){
			request.setAttribute("editUID", true);
			if (form.getSystemRoleId() == 0)
			{
				form.setSystemRoleId(4);
			}
		}else{
			request.setAttribute("editUID", false);
			request.setAttribute("uidValue", form.getUid());
		}

		SecurityService securityServiceProvider = SecurityServiceFactory.service();
		
		Map<String, String> readOnlyPropertiesMap = new HashMap<String, String>();
		if (VelreNorSystemConfiguration.getBooleanProperty("LDAP_ENABLED", false)) {
			for (String key : Constants.USEREDIT_READONLY_PROPERTIES_ALL) {
				readOnlyPropertiesMap.put(key, key);
			}
		}
		
		boolean authorizeEdit = ctx.isAuthorized(SystemPrivilege.EDIT_USER);

		// Users editing their own record also pass with the profile privilege, or while their own
		// account is not yet validated.
		if(form.getId() == ctx.getUser().getId()){
			authorizeEdit = authorizeEdit || ctx.isAuthorized(ProfilePrivilege.EDIT_PROFILE) || !ctx.getUser().isValidated();
		
		}

		// Permitted editors lose only the properties the security service keeps synchronised;
		// otherwise every bean property that PropertyUtils.describe finds on the form is marked
		// read-only.
		if(mode.equalsIgnoreCase("add") || authorizeEdit) {
			Set<String> synchronizedPropertiesSet = securityServiceProvider.lookupSynchronizedPropertyNames();
			for (Iterator<String> iter = synchronizedPropertiesSet.iterator(); iter.hasNext(); ) {
				String element = iter.next();
				readOnlyPropertiesMap.put(element, element);
			}
		}else{
			Map userFieldsMap = PropertyUtils.describe(form);
			for (Iterator iter = userFieldsMap.keySet().iterator(); iter.hasNext();) {
				String propertyName = (String) iter.next();
				readOnlyPropertiesMap.put(propertyName, propertyName);
			}
		}


		if (!ctx.getUser().isValidated()) {
			ActionMessages msgs = new ActionMessages();
			msgs.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("UserEditForm.invalid.profile.msg"));
			request.setAttribute("org.apache.struts.action.ACTION_MESSAGE", msgs);
		}

		// Without LDAP, values that are null or end in the configured placeholder suffix are shown
		// as empty fields.
		if(!TaLdapManager.isEnabled())
		{
			if(form.getEmail() == null || form.getEmail().endsWith(com.tallezo.velrenor.application.Constants.EMPTY_EMAIL_SUFFIX))
			{
				form.setEmail("");
			}

			if(form.getStudentID() == null || form.getStudentID().endsWith(com.tallezo.velrenor.application.Constants.EMPTY_STUDENTID_SUFFIX))
			{
				form.setStudentID("");
			}
		}
		
		// the password stays read-only unless a password reset is permitted and a user is being added
		if (!securityServiceProvider.isPasswordResetPermitted() || mode == null || !mode.equalsIgnoreCase("add")) {
			readOnlyPropertiesMap.put("userPassword", "userPassword");
		}

		// A new user follows the system setting; an existing one needs validation exactly when not
		// yet validated.
		if(mode.equalsIgnoreCase("add")){
			form.setRequireValidation(VelreNorSystemConfiguration.isREQUIRE_USER_VALIDATION());
		}else{
			form.setRequireValidation(!form.isValidated());
		}

		// Turns the key set's text form into a plain comma list, e.g. [sn, email] becomes
		// sn,email; key order follows the HashMap and is not fixed.
		form.setReadOnlyFields(readOnlyPropertiesMap.keySet().toString().replaceAll(" ", "").replaceAll("\\[", "").replaceAll("\\]", ""));
		request.setAttribute("userEditReadOnlyProperties", readOnlyPropertiesMap);
		request.setAttribute("userEditReadOnlyPrivileges", readOnlyPrivilegesMap);

		loadCustomFields(request, form.getId());
	}

    /**
     * Failures from either service are printed and treated as empty lists, so the page still
     * renders; the fields attribute is set only when at least one field is defined.
     */
    private void loadCustomFields(HttpServletRequest request, long userId)
    {
		IUserFieldServiceProvider fieldsService = ServiceFactory.userFieldService();
    	List<UserFieldDTO> fields;
    	try {
    		fields = fieldsService.getUserFields();
    	}
    	catch (ServiceProviderException e) {
    		fields = new ArrayList<UserFieldDTO>();
			e.printStackTrace();
		}

    	if( fields.size() > 0) {
    		IUserFieldValueServiceProvider valueService = ServiceFactory.userFieldValueService();
        	List<UserFieldValueDTO> userValues;
        	try {
        		userValues = valueService.getUserFieldValues(userId);
        	}
        	catch( ServiceProviderException e) {
        		userValues = new ArrayList<UserFieldValueDTO>();
        		e.printStackTrace();
        	}
        	ArrayList< UserFieldValueDTO> allFields = new ArrayList<UserFieldValueDTO>();

        	for( UserFieldDTO curField : fields) {
        		allFields.add(findCreateValue(curField, userValues));
        	}
        	request.setAttribute("fields", allFields);
        }
    }

	/**
	 * Returns the first stored value whose field id matches, attaching the field definition to it,
	 * or else a new empty value, so each defined field gets one entry in the same order as the
	 * field list.
	 */
	private UserFieldValueDTO findCreateValue( UserFieldDTO curField, List<UserFieldValueDTO> userValues) {
		for( UserFieldValueDTO curValue : userValues) {
			if( curValue.getFieldId() == curField.getId()) {
				curValue.setField(curField);
				return( curValue);
			}
		}

		// we don't have a value for this field
		UserFieldValueDTO output = new UserFieldValueDTO();
		output.setValue("");
		output.setField(curField);
		return (output);
	}
}
