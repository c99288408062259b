/*
 * Lists users enrolled in the session's current class on the shared "user.search" page.
 * Unspecified prepares the search form: it loads the search role ids, sets paging, presets a role
 * id and marks the search as basic. Basic searches by keyword string, and advanced searches by an
 * example form copied from the submitted fields. Both run the same enrollment query with the
 * form's role ids, dropped flag and match settings. On the remove-user page both strip the
 * instructor, then turn each enrollment into a UserActionForm carrying the role held in the class.
 * The results are published as the "users" request attribute.
 */
package com.tallezo.velrenor.classmanager.struts.action;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.profiles.UserSearchFilter;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.IUserRolesInClassesServiceProvider;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.action.UserSearchAction;
import com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm;
import com.tallezo.velrenor.useradmin.struts.actionform.UserSearchActionForm;

import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListUsersAction extends UserSearchAction {
    
    protected static final Log log = LogFactory.getLog(ListUsersAction.class);

    @Override
    public ActionForward unspecified(ActionMapping mapping,
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) {
            
        UserSearchActionForm userSearchActionForm = (UserSearchActionForm) form;
        
        try {
            // Role type 2 is passed as given; the role ids it returns become the form's search
            // roles, which basic and advanced later send to the query.
            int[] roleId = {2};
            userSearchActionForm.setSearchRoleIds(ServiceFactory.rolePrivilegesService().findByRoleType(roleId));
        }
        catch (Exception exp) {
            log.error(exp.getMessage(), exp);
            throw new RuntimeException(exp);
        }
        
        // setPageLimit comes from UserSearchAction and runs first in each entry point, so paging
        // values are on the form before forwarding.
        setPageLimit( request, userSearchActionForm);
        userSearchActionForm.setRoleId(4L);
        request.setAttribute("search_obj", "basic");
        
        return mapping.findForward("user.search");
        
    }
    
    public ActionForward basic(ActionMapping mapping,
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) {
            
        UserSearchActionForm userSearchActionForm = (UserSearchActionForm) form;
        setPageLimit( request, userSearchActionForm);
        
        // query for users based on all search criteria in the submitted form
        String keyword = null;
        
        Context ctx = Context.getContext(request.getSession());
        
        try {
            UserSearchFilter filter = new UserSearchFilter();
            filter.setMatchMode(userSearchActionForm.getQueryMode());
            filter.setMatchCase(userSearchActionForm.isMatchCase());
            
            keyword = userSearchActionForm.getSearchString();
            IUserRolesInClassesServiceProvider service = ServiceFactory.userRolesInClassesService();
            // The query narrows the current class's enrollments to the form's role ids and dropped
            // flag, with matching governed by the filter's mode and case setting.
            List<UserRolesInClassesDTO> uric_list = service.findProfilesInClassAndRole(Long.valueOf(ctx.getCid()), userSearchActionForm.getSearchRoleIds(), keyword, userSearchActionForm.isDropped(), filter);
            // Remove the user from this list which is the instructor
            // not to remove any other user.
            if(request.getRequestURI().indexOf("RemoveUser")>0){
                IClassesServiceProvider classService = ServiceFactory.classesService();
                long instructorId = classService.findByID(ctx.getCid()).getInstructor().getId();
                ListIterator<UserRolesInClassesDTO> dto = uric_list.listIterator();
                while(dto.hasNext()){
                    UserRolesInClassesDTO d = dto.next();
                    if(d.getUserId() == instructorId) {
                        dto.remove();
                        break;
                    }
                }
            }
            
            // A TreeSet orders the users by UserActionForm's natural ordering and keeps one of any
            // forms that compare as equal, so a user with several records may appear once.
            TreeSet<UserActionForm> users = new TreeSet<UserActionForm>();
            
            for (UserRolesInClassesDTO dto : uric_list) {
                UserActionForm userbean = new UserActionForm();
                // Properties are copied with type conversion; the role id is then replaced with
                // the enrollment's role, so each form shows the role held in this class.
                BeanUtils.copyProperties(userbean, dto.getUserDTO());
                userbean.setRoleId(dto.getRoleId()); // overriding the property of UserDTO object
                users.add(userbean);
            }
            
            request.setAttribute("users", users);
        }
        catch (Exception exp) {
            // Any failure in the query, the instructor lookup or the copying is logged, printed
            // and rethrown unchecked, so no forward is returned.
            log.error(exp.getMessage());
            exp.printStackTrace();
            throw new RuntimeException("User search failed", exp);
        }

        request.setAttribute("search_obj", "basic");
        ActionForward forward = mapping.findForward("user.search");
        
        return forward;

    }

    public ActionForward advanced(ActionMapping mapping,
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) {
            
        UserSearchActionForm userSearchActionForm = (UserSearchActionForm) form;
        setPageLimit( request, userSearchActionForm);
        
        // query for users based on all search criteria in the submitted form
        UserActionForm example = new UserActionForm();
        
        try {
            // Unlike BeanUtils, PropertyUtils copies values without type conversion, so a
            // same-named property of a different type raises an exception, which is caught below.
            PropertyUtils.copyProperties(example, userSearchActionForm);
        }
        catch(Exception exp) {
            // On a copy failure the advanced search page is shown again without a "users"
            // attribute, instead of failing the request.
            log.error(exp.getMessage(), exp);
            request.setAttribute("search_obj", "advanced");
            return mapping.findForward("user.search");
        }
        
        Context ctx = Context.getContext(request.getSession());
        long cid = ctx.getCid();
        
        try {
            UserSearchFilter filter = new UserSearchFilter();
            filter.setMatchMode(userSearchActionForm.getQueryMode());
            filter.setMatchCase(userSearchActionForm.isMatchCase());
            
            IUserRolesInClassesServiceProvider service = ServiceFactory.userRolesInClassesService();
            // The same enrollment query runs with the example form in place of a keyword string.
            List<UserRolesInClassesDTO> uric_list = service.findProfilesInClassAndRole(Long.valueOf(cid), userSearchActionForm.getSearchRoleIds(), example, userSearchActionForm.isDropped(), filter);
            
            // Remove the user from this list which is the instructor
            // not to remove any other user.
            if(request.getRequestURI().indexOf("RemoveUser")>0){
                IClassesServiceProvider classService = ServiceFactory.classesService();
                long instructorId = classService.findByID(ctx.getCid()).getInstructor().getId();
                ListIterator<UserRolesInClassesDTO> dto = uric_list.listIterator();
                while(dto.hasNext()){
                    UserRolesInClassesDTO d = dto.next();
                    if(d.getUserId() == instructorId) {
                        dto.remove();
                        break;
                    }
                }
            }
            
            TreeSet<UserActionForm> users = new TreeSet<UserActionForm>();
            
            for (UserRolesInClassesDTO uricdto : uric_list) {
                UserActionForm userbean = new UserActionForm();
                BeanUtils.copyProperties(userbean, uricdto.getUserDTO());
                userbean.setRoleId(uricdto.getRoleId());
                users.add(userbean);
            }
            
            request.setAttribute("users", users);

        }
        catch (Exception exp) {
            log.error(exp.getMessage());
            exp.printStackTrace();
            throw new RuntimeException("User search failed", exp);
        }
        
        // search_obj records which search ran, "basic" or "advanced", for the "user.search" view.
        request.setAttribute("search_obj", "advanced");
        ActionForward forward = mapping.findForward("user.search");
        
        return forward;

    }
            
}
