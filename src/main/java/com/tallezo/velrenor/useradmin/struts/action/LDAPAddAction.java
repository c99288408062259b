/*
 * Lets an administrator search an LDAP source for user entries and import a chosen subset as new
 * user profiles. The list dispatch runs the search, drops entries whose uid or email already
 * belongs to a profile, and keeps the rest in the session attribute IMPORT_PROFILES. The add
 * dispatch reads that same attribute, matches the submitted uids against it, rejects the selection
 * if two chosen entries share an email, and otherwise creates the profiles. So list must run
 * before add in the same session, and an add that passes the email check removes the attribute.
 */
package com.tallezo.velrenor.useradmin.struts.action;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.profileimporter.IProfileImporterServiceProvider;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.actionform.LDAPAddActionForm;
import com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.actions.DispatchAction;

/**
 * LDAPAddAction, responsible for bulk loading of selected ldap entries
 * into the VelreNor user database.
 */
public class LDAPAddAction extends DispatchAction
{

    /**
     * Forwards to the ldap user list page if the user may view users.
     * 
     * @return
     */
    public ActionForward unspecified(ActionMapping actionMapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ActionForward retVal = null;
        
        // The default dispatch and list need only VIEW_USER, while adding requires CREATE_USER.
        if ( Context.getContext(request).notAuthorized(SystemPrivilege.VIEW_USER) ){
            retVal = actionMapping.findForward("authorizationError");
        }
        else {
            retVal = actionMapping.findForward("useradmin.ldapuser.list");
        }
        
        return retVal;
    }    

    /**
     * Performs the search against the LDAP source using the search parameters and 
     * stores the result as a session attribute under the name "IMPORT_PROFILES" 
     * 
     * @return
     */
    public ActionForward list(ActionMapping actionMapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ActionForward retVal = null;
        
        if ( Context.getContext(request).notAuthorized(SystemPrivilege.VIEW_USER) ){
            retVal = actionMapping.findForward("authorizationError");
        }
        else {
            LDAPAddActionForm searchForm = (LDAPAddActionForm)form;
            HttpSession session = request.getSession();
            Set<UserActionForm> ldapProfiles = new HashSet<UserActionForm>();
            // A null or empty search string skips the lookup, so an empty set is stored below and
            // replaces any earlier results in the session.
            if (searchForm.getSearchString() != null && searchForm.getSearchString().length() > 0){
                try {
                    IProfileImporterServiceProvider profileImporterServiceProvider = ServiceFactory.profileImporterService();
                    
                    UserActionForm userBean = new UserActionForm();
        
                    // The chosen search field is used as the property name on a blank
                    // UserActionForm, so it must name a simple writable property of that form; an
                    // unknown name throws and ends in the RuntimeException below.
                    PropertyUtils.setSimpleProperty(userBean, searchForm.getSearchField(), searchForm.getSearchString());
                    
                    ldapProfiles = profileImporterServiceProvider.findByProfile(userBean);
                    // Uses the log inherited from DispatchAction; comparing the two logged counts
                    // shows how many matches the filter below removed.
                    log.debug(String.format("Matching entries found in ldap: %d", ldapProfiles.size()));
                    // remove any already imported profiles
                    ldapProfiles = this.filterExistingUsers(ldapProfiles);
                    log.debug(String.format("Matching entries not already registered: %d", ldapProfiles.size()));
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Stored even when empty, so add always sees the result of the latest search.
            session.setAttribute("IMPORT_PROFILES", ldapProfiles);
            
            retVal = actionMapping.findForward("useradmin.ldapuser.list");
        }
        return retVal;  
    }
    
    /**
     * Adds the uids selected on the page to the VelreNor User Database.  
     * 
     * @return
     */
    public ActionForward add(ActionMapping actionMapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ActionForward retVal = null;
        
        if ( Context.getContext(request).notAuthorized(SystemPrivilege.CREATE_USER) ){
            retVal = actionMapping.findForward("authorizationError");
        }
        else {
            LDAPAddActionForm ldapForm = (LDAPAddActionForm)form;
            HttpSession session = request.getSession();
            // Without a prior search there is nothing to match the uids against, so nothing is
            // imported, yet the attribute is still cleared and the flow forwards to success.
            if (session.getAttribute("IMPORT_PROFILES") != null){
                Set<UserActionForm> ldapProfiles = (Set<UserActionForm>)session.getAttribute("IMPORT_PROFILES");
                // check for duplicate email addresses
                boolean dupEmails = this.duplicateEmailsSelected(ldapProfiles, ldapForm.getSelectedUids());

                // On a duplicate the session attribute is kept, so the list page can be shown
                // again and the selection changed without searching again.
                if (dupEmails){
                    ActionMessages msgs = new ActionMessages();
                    msgs.add("org.apache.struts.action.ERROR", new ActionMessage("LDAPList.duplicate.emails.msg"));
                    this.saveErrors(request, msgs);
                    return actionMapping.findForward("useradmin.ldapuser.list");
                }
                else {
                    try {
                        // Only selected uids that match a stored entry are imported;
                        // getSelectedProfiles skips the others.
                        if (ldapProfiles.size() > 0){
                            IProfileServiceProvider profileServiceProvider = ServiceFactory.profileService();
                            Set<UserDTO> imported = this.getSelectedProfiles(ldapProfiles, ldapForm.getSelectedUids());
                            profileServiceProvider.createProfiles(imported);
                            // the user search page lists the imported users
                            request.setAttribute("users", UserSearchAction.toForms(new ArrayList<UserDTO>(imported)));
                        }
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Once cleared, a repeated add finds no stored list and imports nothing.
            session.removeAttribute("IMPORT_PROFILES");
            retVal = actionMapping.findForward("success");
        }
        
        return retVal;
    }

    /**
     * Walk through each found ldap entry and determine whether the entry is already in
     * the user database, by uid or by email address.
     * 
     * @param ldapProfiles
     * @return The set of ldap profiles without the profiles already in the database
     */
    private Set<UserActionForm> filterExistingUsers(Set<UserActionForm> ldapProfiles)
    {
        // Checks the uid first and looks up the email only when no profile has that uid; an entry
        // matching either is dropped, so each entry costs one or two service calls.
        Set<UserActionForm> filterProfiles = new HashSet<UserActionForm>();
        try{
            IProfileServiceProvider profileServiceProvider = ServiceFactory.profileService();
            
            for (UserActionForm userBean: ldapProfiles){
                boolean profileExists = profileServiceProvider.isProfileExist(userBean.getUid());
                if (!profileExists){
                    profileExists = profileServiceProvider.findProfileByEmailAddress(userBean.getEmail()) != null;
                }
                if (!profileExists){
                    filterProfiles.add(userBean);
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return filterProfiles;
    }
    
    /**
     * Check to see if two or more selected items have the same email address.
     * 
     * @param ldapProfiles
     * @param uids
     * @return
     */
    private boolean duplicateEmailsSelected(Set<UserActionForm> ldapProfiles, String[] uids)
    {
        // An empty selection cannot hold duplicates.
        if (uids.length == 0){
            return false;
        }
        
        Set<String> emails = new HashSet<String>();
        
        // Indexes the found entries by uid so each selected uid is resolved in one lookup; if two
        // entries share a uid, the one iterated last wins.
        Map<String,UserActionForm> profileMap = new HashMap<String,UserActionForm>();

        for(UserActionForm uaf: ldapProfiles){
            profileMap.put(uaf.getUid(), uaf);
        }
        
        for (int i = 0; i < uids.length; i++)
		{
        	UserActionForm userBean = profileMap.get(uids[i]);
            // Selected uids that are not in the stored results are ignored rather than treated as
            // errors.
            if (userBean == null)
            {
                continue;
            }
            // Example: uids a and b both map to entries with email x; a adds x to the set, then b
            // finds x already there and the method returns true at once.
            if(emails.contains(userBean.getEmail()))
			{
                return true;
			}
            
            emails.add(userBean.getEmail());
        }
        
        return false;
    }
    
    /**
     * Create Set of UserDTO objects from the selected uids
     * 
     * @param ldapProfiles
     * @param uids An array of selected uids
     * @return Set of UserDTO objects representing the selected keys
     */
    private Set<UserDTO> getSelectedProfiles(Set<UserActionForm> ldapProfiles, String[] uids)
	{
        // Returns an empty set, not null, when nothing is selected, so createProfiles always
        // receives a set.
        Set<UserDTO> userDTOs = new HashSet<UserDTO>();
        
        if (uids.length == 0)
		{
            return userDTOs;
		}
        
        Map<String,UserActionForm> profileMap = new HashMap<String,UserActionForm>();
        
        for(UserActionForm uaf: ldapProfiles){
            profileMap.put(uaf.getUid(), uaf);
        }
        
        try {
            for (int i = 0; i < uids.length; i++) {
            	UserActionForm userBean = profileMap.get(uids[i]);
                if (userBean == null)
                {
                    continue;
                }
                UserDTO userDTO = new UserDTO();
                // Copies each same-named property from the form to the DTO, converting types as
                // BeanUtils does; a failure here propagates to add, so createProfiles is not
                // called.
                BeanUtils.copyProperties(userDTO, userBean);
                // A missing common name is stored as an empty string.
                if (userDTO.getCn() == null)
				{
                    userDTO.setCn(""); 
				}

                // set system role
                userDTO.setSystemRoleId(VelreNorSystemConfiguration.getDEFAULT_ROLE().getId());

                // set validated
                userDTO.setValidated(true);

                // When the entry has no student id, or only whitespace, one is obtained from the
                // profile service for that uid.
                if (userDTO.getStudentID() == null || "".equals(userDTO.getStudentID().trim()))
				{
                    userDTO.setStudentID(ServiceFactory.profileService().getStudentID(userBean.getUid()));
				}
                
                userDTOs.add(userDTO);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return userDTOs;
    }

}
