/*
 * Prepares a class-information tile before it renders. It looks up the class for the session's
 * current class id and copies the class fields into a ClassInfoForm and the instructor's
 * properties into a UserActionForm. The two forms go into the request as "InfoForm" and
 * "UserForm". A "changeInstructor" flag goes into the tile context so the page can decide whether
 * to offer changing the instructor, based on the EDIT_CLASS privilege.
 */
package com.tallezo.velrenor.classadmin.tiles;

import com.tallezo.velrenor.classadmin.struts.actionform.ClassInfoForm;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

public class ClassInfoController extends ControllerSupport {

    /* (non-Javadoc)
     * @see org.apache.struts.tiles.Controller#execute(org.apache.struts.tiles.ComponentContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    public void execute(ComponentContext componentContext,
        HttpServletRequest request, HttpServletResponse response,
        ServletContext servletContext) throws Exception {
        
        Context ctx = Context.getContext(request.getSession());
        
        // The class is found by the id held in the session context, and only a null result falls
        // back to the tile's "classDTO" attribute, so a stored id takes precedence over the tile's
        // own class.
        ClassDTO cdto = ServiceFactory.classesService().findByID(ctx.getCid());
        if (cdto == null) { // fall back to the class passed in the tile context
            cdto = (ClassDTO) componentContext.getAttribute("classDTO");
        }
        
        // When neither source yields a class, no forms are set, and the page must cope with
        // "InfoForm" and "UserForm" being absent.
        if (cdto != null) {
            
            ClassInfoForm classForm = populateClassForm(cdto);
            UserActionForm userForm = populateUserForm(cdto.getInstructor());
            
            request.setAttribute("InfoForm", classForm);
            request.setAttribute("UserForm", userForm);
            
        }
        // This flag is put into the tile context whether or not a class was found, so the page can
        // always read it.
        componentContext.putAttribute("changeInstructor", this.changeInstructor(ctx));
        
    }
        
    private ClassInfoForm populateClassForm(ClassDTO cdto) {
        
        ClassInfoForm classForm = new ClassInfoForm();
        classForm.setClassId(cdto.getCid());
        classForm.setSchool(cdto.getSchool());
        classForm.setClassName(cdto.getName());
        classForm.setClassShortName(cdto.getShortName());
        classForm.setCourseId(cdto.getCourseId());
        classForm.setDescription(cdto.getDescription());
        classForm.setDescriptionUrl(cdto.getDescriptionUrl());
        classForm.setDescriptionUrlText(cdto.getDescriptionUrlText());
        classForm.setDetailsHtml(cdto.getDetailsHtml());
        classForm.setDescription(cdto.getDescription());
        classForm.setRegistrationLocked(cdto.isRegistrationLocked());
        classForm.setFeatured(cdto.isFeatured());
        classForm.setParentName(cdto.getParentName());
        classForm.setCreationDate(cdto.getCreationDate());
        classForm.setDeleted(cdto.isDeleted());
        classForm.setAssignmentDisplayMode(cdto.getAssignmentDisplayMode());
        classForm.setAnonymousAccess(cdto.isAnonymousAccess());
        classForm.setAllowDrop(cdto.isAllowDrop());
        // The default role is stored by its toString text rather than as an object.
        classForm.setDefaultRoleName(cdto.getDefaultRole().toString());
        
        return classForm;
        
    }

    private UserActionForm populateUserForm(UserDTO udto) {
        
        UserActionForm userForm = new UserActionForm();
        
        try {
            // BeanUtils copies each readable property of the instructor onto the same-named
            // writable property of the form, converting types as needed; a failure leaves the form
            // holding whatever was copied before it.
            BeanUtils.copyProperties(userForm, udto);
        }
        catch (Exception e) {
        }
        
        return userForm;
        
    }

    private boolean changeInstructor(Context ctx) {

        // Only users with the edit-class privilege
        //  are allowed to change the instructor
        if (ctx.notAuthorized(SystemPrivilege.EDIT_CLASS)) {
            return false;
        }
        
        return true;
        
    }

}
