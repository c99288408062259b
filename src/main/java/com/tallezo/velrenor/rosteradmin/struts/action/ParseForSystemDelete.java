/*
 * Roster-upload action for deleting users system-wide. It overrides hooks of ParseAction, whose
 * execute it calls unchanged. The hooks demand the DELETE_USER privilege, cap uploaded roles at
 * administrator, and screen the profiles queued for deletion once validation is done. A profile is
 * moved from the update set to the keep list when its user is logged in or when any class lists
 * that user as instructor.
 */
package com.tallezo.velrenor.rosteradmin.struts.action;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.RolePrivileges;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.rosteradmin.struts.actionform.RosterUploadActionForm;
import com.tallezo.velrenor.session.ActiveSessions;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class ParseForSystemDelete extends ParseAction {
    private static Log log = LogFactory.getLog(ParseForSystemDelete.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // All request handling is inherited; this class changes behaviour only through the hooks
        // below.
        return super.execute(mapping, form, request, response);
    }

    @Override
    protected ActionForward initialize(RosterUploadActionForm actionForm, HttpServletRequest request, ActionMessages actionMessages,
            ActionMapping mapping) {
        // A non-null forward sends the request to the authorization error page; null raises no
        // objection.
        if (Context.getContext(request).notAuthorized(SystemPrivilege.DELETE_USER)) {
            return mapping.findForward("authorizationError");
        }

        return null;
    }

    @Override
    protected void initServiceProvider(Context ctx, IRosterServiceProvider rosterServiceProvider)
            throws ServiceProviderException {
        // Sets the highest role the roster service will accept for this upload.
        rosterServiceProvider.setMaxRole(RolePrivileges.getAdministrator());
    }

    @Override
    protected void finish(RosterValidationBean validationBean, HttpServletRequest request) throws ServiceProviderException {
        // The screening runs only when the upload is a delete request and deletion is allowed;
        // otherwise the profile set is left as it is.
        if (validationBean.isDelete() && validationBean.isAllowDelete()) {
            long start = System.currentTimeMillis();
            int count = 0;
            int ignore = 0;
            if (log.isInfoEnabled()) {
                log.info("Starting verification that profiles can safely be deleted");
            }

            try {
                IProfileServiceProvider profileServiceProvider = ServiceFactory.profileService();
                Set<UserEditActionForm> updates = validationBean.getProfilesToUpdate();
                // A plain Iterator is used so that iter.remove can drop entries from the set while
                // the loop walks it; removing through the set itself during iteration would break
                // the walk.
                Iterator iter = updates.iterator();
                while (iter.hasNext()) {
                    UserEditActionForm uaf = (UserEditActionForm)iter.next();
                    // The profile passed to okayToDelete is dereferenced there, so a failed lookup
                    // surfaces through the catch below.
                    UserDTO profile = profileServiceProvider.findProfileByLogin(uaf.getUid());
                    count++;
                    if (!okayToDelete(profile, validationBean, request)) {
                        // A rejected profile moves to the keep list and leaves the update set, so
                        // ignore counts the kept profiles.
                        validationBean.addProfileToKeep(uaf);
                        iter.remove();
                        ignore++;
                    }
                }
            } catch (Exception e) {
                // Any failure stops the loop and is rethrown wrapped; profiles already moved stay
                // on the keep list.
                throw new ServiceProviderException(e);
            }

            if (log.isInfoEnabled()) {
                long endTime = System.currentTimeMillis();
                // Converts elapsed milliseconds to seconds, e.g. 2500 ms gives 2.5.
                double diffInSeconds = (endTime - start) / (double)1000;
                // count - ignore is the number still deletable, e.g. 10 checked with 3 kept logs
                // "7 of 10".
                log.info(String.format("Verification finished. %d of %d profiles can be deleted - '%s' seconds.", count - ignore,
                        count, diffInSeconds));
            }
        }
    }

    /**
     * Returns true only when the user is not logged in and instructs no class.
     */
    private boolean okayToDelete(UserDTO profile, RosterValidationBean validationBean, HttpServletRequest request) {

        // isActive also returns true when its lookup fails, so a failed check keeps the profile.
        if (ActiveSessions.isActive(profile.getId())) {
            return false;
        }

        List<ClassDTO> classes = new ArrayList<ClassDTO>();
        try {
            classes = ServiceFactory.classesService().findClassesByInstructorId(profile.getId());
        } catch (ServiceProviderException e) {
            e.printStackTrace();
            // If the class lookup fails, the profile is kept rather than deleted.
            return false;
        }

        if (! classes.isEmpty()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isForDelete() {
        return true;
    }

}
