/*
 * Fills the class edit form, which an earlier step places in the request as "InfoForm", from the
 * class stored in the session context. It then marks the form as an edit and also publishes a copy
 * of the current user's properties, so the tile can render both.
 */
package com.tallezo.velrenor.classmanager.tiles;

import com.tallezo.velrenor.classadmin.struts.actionform.ClassInfoForm;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

public class EditClass extends ControllerSupport {

    public void execute(ComponentContext tilesContext, HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext) throws Exception
    {
        // The form must already be in the request under "InfoForm"; if it is absent, the first
        // setter below throws a NullPointerException.
        ClassInfoForm actionForm = (ClassInfoForm) request.getAttribute("InfoForm");
        Context context = Context.getContext(request.getSession());
        ClassDTO classDTO = context.getClassDTO();
        actionForm.setCourseId(classDTO.getCourseId());
        actionForm.setClassId(classDTO.getCid());
        actionForm.setClassName(classDTO.getName());
        actionForm.setClassShortName(classDTO.getShortName());
        actionForm.setSchool(classDTO.getSchool());
        actionForm.setDescriptionUrl(classDTO.getDescriptionUrl());
        actionForm.setDescriptionUrlText(classDTO.getDescriptionUrlText());
        actionForm.setDetailsHtml(classDTO.getDetailsHtml());
        actionForm.setDescription(classDTO.getDescription());
        actionForm.setRegistrationLocked(classDTO.isRegistrationLocked());
        actionForm.setFeatured(classDTO.isFeatured());
        actionForm.setAssignmentDisplayMode(classDTO.getAssignmentDisplayMode());
        actionForm.setAnonymousAccess(classDTO.isAnonymousAccess());
        // The mode is always "edit" here, whatever the class data holds.
        actionForm.setMode("edit");
        actionForm.setAllowDrop(classDTO.isAllowDrop());
        actionForm.setDefaultRoleId(classDTO.getDefaultRoleId());
        actionForm.setWeight(classDTO.getWeight());

        UserActionForm userForm = new UserActionForm();
        // copyProperties fills the new form from the session user, so the page works on a separate
        // form object rather than on the session's user.
        BeanUtils.copyProperties(userForm, context.getUser());

        // clean up
        actionForm.setEditInstructor(false);
        // Both instructor flags start false on every render, whatever the incoming form held.
        actionForm.setUpdateInstructor(false);
        
        request.setAttribute("InfoForm", actionForm);
        // Both forms are read from these request attribute names, so renaming either one means
        // changing its readers too.
        request.setAttribute("userForm", userForm);
    }
        
}
