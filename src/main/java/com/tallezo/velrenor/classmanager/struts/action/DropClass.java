/*
 * Lets the session's user drop the session's current class by flagging their enrollment record as
 * dropped. The unspecified and confirm dispatch entries both run drop. Drop opens a transaction
 * and checks allowDrop first. If the check fails, it rolls back and forwards to
 * "authorizationError". Otherwise it sets the dropped flag on the user's record in the class,
 * persists it and commits. Any exception rolls back and is rethrown unchecked.
 */
package com.tallezo.velrenor.classmanager.struts.action;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.IUserRolesInClassesServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import com.tallezo.velrenor.session.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class DropClass extends DispatchAction { 
            
    @Override    
    public ActionForward unspecified(ActionMapping mapping,
        ActionForm form, HttpServletRequest request, HttpServletResponse response) {
          
        return drop(mapping, form, request, response);
          
    }
              
    public ActionForward drop(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    
        Context ctx = Context.getContext(request);
        UserDTO currentUser = ctx.getUser();
        ClassDTO currentClass = ctx.getClassDTO();
        
        IUserRolesInClassesServiceProvider uricService = ServiceFactory.userRolesInClassesService();
        
        // The transaction opens before the permission check, so the denied path below must roll it
        // back before returning.
        ServiceFactory.beginTransaction();
        
        try {
            
            // Check whether the user may drop this class
            if (!allowDrop(request)) {
                ServiceFactory.rollbackTransaction();
                return mapping.findForward("authorizationError");
            }
            
            UserRolesInClassesDTO uric = uricService.findUserInClass(currentClass.getCid(), currentUser.getId());
            // A user with no record in the class changes nothing, yet the transaction still
            // commits and the request forwards to "success".
            if (uric != null) {
                uric.setDropped(true);
                uricService.persistDTO(uric);
            }
        
            ServiceFactory.commitTransaction();
            
        } catch (Exception e) {
            // Any failure undoes the flag change and surfaces as an unchecked exception, since
            // drop declares no checked ones.
            ServiceFactory.rollbackTransaction();
            throw new RuntimeException(e);
        }
         
        return mapping.findForward("success");
    
    }
        
    private boolean allowDrop(HttpServletRequest request) {
        
        boolean allowed = false;
        Context ctx = Context.getContext(request);
            
        // Not allowed to drop instructor
        if (ctx.getUser().equals(ctx.getClassDTO().getInstructor())) {
            return false;
        }
        
        // Check whether roles allow user to drop
        RolePrivilegesDTO role = ctx.getSystemRole();
        // For example, a user in a class whose allow-drop flag is off may drop it only if their
        // system role is admin or faculty; with the flag on, any user other than the instructor
        // may drop.
        if (ctx.getClassDTO().isAllowDrop() || role.isAdminRole() || role.isFacultyRole()) {
            allowed = true;
        }
        
        return allowed;
        
    }

    public ActionForward confirm(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        
        return drop(mapping, form, request, response);
        
    }
    
}
