package com.tallezo.velrenor.proctor.struts.action;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.classmanager.struts.action.ListUsersAction;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.assignmentpermission.IAssignmentPermissionServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.profiles.UserSearchFilter;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.IUserRolesInClassesServiceProvider;
import com.tallezo.velrenor.pm.dto.StudentAssignmentPermissionsDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import com.tallezo.velrenor.proctor.struts.actionform.ProctorToolsActionForm;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm;

import gateway.ClassConf;
import gateway.StudentGateway;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Proctor tools tab. It runs the inherited user searches, then replaces the "users" request
 * attribute with one entry per user and assignment permission. Every entry point checks
 * VIEW_PROCTOR_TOOLS before it reads the form or calls a service.
 */
public class ProctorToolsAction extends ListUsersAction {

    private static Log log = LogFactory.getLog("proctor");

    /**
     * Dispatches to proctor tools view if user is authorized to access tab
     * else returns the authorization error forward.
     */
    @Override
    public ActionForward unspecified(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_PROCTOR_TOOLS)) {
            return mapping.findForward("authorizationError");
        }

        ProctorToolsActionForm ptform = (ProctorToolsActionForm) form;

        // restore the limit enforced on the classmanager home pane
        setPageLimit(request, ptform);

        // search only the roles of role type 2
        try {
            // Set before the inherited search so that search uses these role ids.
            ptform.setSearchRoleIds(ServiceFactory.rolePrivilegesService()
                    .findByRoleType(new int[]{2}));
        } catch (Exception e) {
            throw new IllegalStateException("The student roles could not be read", e);
        }

        // The inherited call is made only for the request attributes it fills. Its forward is
        // ignored so the tab always returns to its own input page.
        super.unspecified(mapping, form, request, response);

        return mapping.getInputForward();
    }

    public ActionForward reset(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException {

        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_PROCTOR_TOOLS)) {
            return mapping.findForward("authorizationError");
        }

        // Clears the form's search fields before forwarding to "reset".
        form.reset(mapping, request);

        return mapping.findForward("reset");
    }

    /**
     * Handle a basic search in the proctor tool tab.
     */
    @Override
    public ActionForward basic(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_PROCTOR_TOOLS)) {
            return mapping.findForward("authorizationError");
        }

        ProctorToolsActionForm ptform = (ProctorToolsActionForm) form;

        // restore the limit enforced on the classmanager home pane
        setPageLimit(request, ptform);

        // search only the roles of role type 2
        try {
            ptform.setSearchRoleIds(ServiceFactory.rolePrivilegesService()
                    .findByRoleType(new int[]{2}));
        } catch (Exception e) {
            throw new IllegalStateException("The student roles could not be read", e);
        }

        super.basic(mapping, form, request, response);

        // The inherited search leaves a TreeSet of UserActionForm here. It is swapped for a List
        // of ProctorToolsActionForm only when non-empty; an empty set stays as it is.
        if (request.getAttribute("users") != null) {
            TreeSet<UserActionForm> udto_list =
                (TreeSet<UserActionForm>) request.getAttribute("users");
            if (!udto_list.isEmpty()) {
                List<ProctorToolsActionForm> ptset = getPermissionsInClass(request, udto_list, ptform);
                request.setAttribute("users", ptset);
            }
        }

        return mapping.getInputForward();

    }

    /**
     * 
     * @{inheritDoc}
     */
    @Override
    public ActionForward advanced(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_PROCTOR_TOOLS)) {
            return mapping.findForward("authorizationError");
        }

        ProctorToolsActionForm ptform = (ProctorToolsActionForm) form;

        // restore the limit enforced on the classmanager home pane
        setPageLimit(request, ptform);

        Context ctx = Context.getContext(request);
        // The advanced search filters on the class's default role id, not on the search role ids
        // the other searches set.
        ptform.setRoleId(ctx.getClassDTO().getDefaultRoleId());

        super.advanced(mapping, form, request, response);

        if (request.getAttribute("users") != null) {
            TreeSet<UserActionForm> udto_list =
                (TreeSet<UserActionForm>) request.getAttribute("users");
            if (!udto_list.isEmpty()) {
                List<ProctorToolsActionForm> ptset = getPermissionsInClass(request, udto_list, ptform);
                request.setAttribute("users", ptset);
                // The advanced filter panel is flagged open only when the search found users.
                request.setAttribute("showAdvancedFilters", "true");
            }
        }

        return mapping.getInputForward();
    }

    /**
     * Lists the class members whose user ids appear in the first column
     * of an uploaded roster file (or of the roster kept in the session).
     */
    public ActionForward roster(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_PROCTOR_TOOLS)) {
            return mapping.findForward("authorizationError");
        }

        ProctorToolsActionForm ptform = (ProctorToolsActionForm) form;

        // restore the limit enforced on the classmanager home pane
        setPageLimit(request, ptform);

        try {
            ptform.setSearchRoleIds(ServiceFactory.rolePrivilegesService()
                    .findByRoleType(new int[]{2}));
        } catch (ServiceProviderException e1) {
            throw new IllegalStateException("The student roles could not be read", e1);
        }

        Context ctx = Context.getContext(request.getSession());

        try {
            Set<String> s = null;
            HttpSession session = request.getSession(false);
            // A POST reads the uploaded file. A GET reuses the id set that an earlier upload
            // stored in the session. Other methods leave s null, which shows the empty-roster
            // warning.
            if ("POST".equals(request.getMethod())) {
                FormFile file = ptform.getRoster();

                InputStream in = file.getInputStream();
                try {
                CSVParser parser = new CSVParser(in);
                String[] line;
                s = new HashSet<String>();
                while ((line = parser.getLine()) != null) {
                    // Only the first column is used, trimmed, and rows with a blank first cell are
                    // skipped. The set removes duplicates: rows " u1 ,x" and "u1" give {"u1"}.
                    if (line.length > 0 && !line[0].trim().isEmpty()) {
                        s.add(line[0].trim());
                    }
                }
                } finally {
                    in.close();
                }
                // An upload with no ids does not replace the stored roster. This request still
                // shows the empty-roster warning.
                if (s.size() > 0) {
                    session.setAttribute("proctorToolRosterFile", s);
                }
            } else if ("GET".equals(request.getMethod())) {
                try {
                    // A session value that is not a set counts as an empty roster.
                    s = (Set<String>) session.getAttribute("proctorToolRosterFile");
                } catch (ClassCastException cce){
                    s = new HashSet<String>();
                }
            }

            if (s != null && s.size() > 0) {
                UserSearchFilter filter = new UserSearchFilter();
                filter.setMatchMode(ptform.getQueryMode());
                filter.setMatchCase(ptform.isMatchCase());
                String keyword = ptform.getSearchString();
                IUserRolesInClassesServiceProvider service = ServiceFactory.userRolesInClassesService();
                    // The query returns class members by role, keyword, dropped flag and match
                    // options. Roster filtering happens afterwards, in memory.
                    List<UserRolesInClassesDTO> uric_list =
                            service.findProfilesInClassAndRole(Long.valueOf(ctx.getCid()), ptform.getSearchRoleIds(), keyword, ptform.isDropped(), filter);

                    Iterator<UserRolesInClassesDTO> iter = uric_list.iterator();
                    while (iter.hasNext()) {
                        UserDTO dto = iter.next().getUserDTO();
                        // Uids must match the roster entries exactly, case included.
                        if (!s.contains(dto.getUid())) {
                            iter.remove();
                        }
                    }

                    // Converted to the same type the inherited searches produce, so
                    // getPermissionsInClass serves all search paths.
                    TreeSet<UserActionForm> users = new TreeSet<UserActionForm>();
                    for (UserRolesInClassesDTO dto : uric_list) {
                        UserActionForm userbean = new UserActionForm();
                        BeanUtils.copyProperties(userbean, dto.getUserDTO());
                        userbean.setRoleId(dto.getRoleId());

                        users.add(userbean);
                    }

                    if (!users.isEmpty()) {
                        List<ProctorToolsActionForm> ptset = getPermissionsInClass(request, users, ptform);
                        request.setAttribute("users", ptset);
                    } else {
                        request.setAttribute("users", null);
                        request.setAttribute("warningMsg", MessageUtils
                            .getMessage("ProctorToolsActionForm.NoRecordsFound"));
                    }
            }
            else {
                request.setAttribute("users", null);
                request.setAttribute("warningMsg", MessageUtils
                        .getMessage("ProctorToolsActionForm.NotValidOrEmptyRoster"));
            }
            // Records that the current results came from the roster search.
            request.setAttribute("search_obj", "roster");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            request.setAttribute("users", null);
            request.setAttribute("warningMsg", MessageUtils
                    .getMessage("ProctorToolsActionForm.NotValidOrEmptyRoster"));
        }

        return mapping.getInputForward();
    }

    /**
     * Checks the assignment permissions of each user in <i>users</i>,
     * either for the assignment selected in the form or for all
     * assignments of the current class. For every permission found an
     * entry is added holding the user's information together with the
     * assignment id, permission, end time and time limit. Users with
     * permissions on several assignments are listed once per
     * assignment. Users without a permission are listed once, without
     * assignment and permission, when the unset permission is searched.
     * 
     * @param request
     * @param users
     *            list of students
     * @param ptform
     *            form holding the assignment and permission to search
     */
    private List<ProctorToolsActionForm> getPermissionsInClass(HttpServletRequest request,
            TreeSet<UserActionForm> users,
            ProctorToolsActionForm ptform) {
        ArrayList<ProctorToolsActionForm> ptset = new ArrayList<ProctorToolsActionForm>();

        Context ctx = Context.getContext(request.getSession());
        ClassConf cc = ctx.getClassConf();

        // A positive assignment id restricts the query to that assignment. Otherwise every
        // assignment content id of the class is used. An empty id list yields a one-element array
        // holding null.
        Long[] asgn_ids = new Long[1];
        Long asgn_id = ptform.getAsgn_id();

        if (asgn_id > 0) {
            asgn_ids[0] = asgn_id;
        }
        else {
            asgn_ids = cc.getAssignmentContentIdList().toArray(asgn_ids);
        }

        /*
         * Permissions are only filtered when a specific permission is searched.
         * For the unset permission, users without any permission are listed as well.
         */
        int permissionId = ptform.getPermissionMode();
        // Modes with an ordinal above unset filter the permissions. The unset mode also lists
        // users who have none. Modes below unset do neither.
        int unset = StudentGateway.AUTHORIZATION_TYPE.ALLOW_UNSET.ordinal();

        // Collect the unique ids of all listed users
        Set<Long> allUsers = new HashSet<Long>();
        for (UserActionForm udto : users) {
            try {
                long userid = udto.getId();
                allUsers.add(userid);
                
                /* 
                 * a student may have more than one permission in a class,
                 * each is brought back in a list with its assignment
                 */
                IAssignmentPermissionServiceProvider permService = ServiceFactory.assignmentPermissionService();
                List<StudentAssignmentPermissionsDTO> permlist = 
                        permService.findAssignmentsWithPermissionForUser(userid, cc.getClassId(), asgn_ids);

                if (permissionId > unset && permlist != null) {
                    // Remove the permissions that don't match the searched one
                    Iterator<StudentAssignmentPermissionsDTO> it = permlist.iterator();
                    while (it.hasNext()) {
                        StudentGateway.AUTHORIZATION_TYPE actionAllowed = it.next().getActionAllowed();
                        
                        // Searching new test also matches re-entry. Searching grading matches
                        // start-and-grade and re-entry-and-grade, and not grading itself.
                        if (permissionId == StudentGateway.AUTHORIZATION_TYPE.ALLOW_NEW_TEST.ordinal()) {
                            if (actionAllowed != StudentGateway.AUTHORIZATION_TYPE.ALLOW_NEW_TEST && 
                                actionAllowed != StudentGateway.AUTHORIZATION_TYPE.ALLOW_RE_ENTRY) {
                                it.remove();
                            }
                        }
                        else if (permissionId == StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING.ordinal()) {
                            if (actionAllowed != StudentGateway.AUTHORIZATION_TYPE.ALLOW_START_AND_GRADE &&
                                actionAllowed != StudentGateway.AUTHORIZATION_TYPE.ALLOW_RE_ENTRY_AND_GRADE) {
                                it.remove();
                            }
                        }
                        else if (actionAllowed.getOrdinal() != permissionId) {
                            it.remove();
                        }
                    }
                }

                // if student has one or more permission(s),add each to the list
                if (permlist != null && permlist.size() > 0) {
                    for (StudentAssignmentPermissionsDTO perm : permlist) {
                        ProctorToolsActionForm pf = new ProctorToolsActionForm();
                        BeanUtils.copyProperties(pf, udto);
                        pf.setAsgn_id(perm.getAssignmentId());
                        pf.setPermissionMode(perm.getActionAllowed());

                        // Without an end time the form keeps its default.
                        if (perm.getEndTime() != null) {
                            pf.setEndTime(perm.getEndTime().getTime());
                        }

                        pf.setTimeLimit(perm.getTimeLimit());

                        ptset.add(pf);
                    }
                } // if has permission(s)
                else if (permissionId == unset) {
                    ProctorToolsActionForm pf = new ProctorToolsActionForm();
                    BeanUtils.copyProperties(pf, udto);

                    ptset.add(pf);
                }

            } catch (Exception ise) {
                log.error(ise.getMessage());
                ise.printStackTrace();
            }
        }
        
        // Keep the ids of all listed users in the session
        request.getSession(false).setAttribute("proctorToolAllUsers", allUsers);
         	
        return ptset;
    } // getPermissionsInClass

} // class ProctorToolsAction
