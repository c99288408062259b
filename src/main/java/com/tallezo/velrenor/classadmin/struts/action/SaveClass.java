package com.tallezo.velrenor.classadmin.struts.action;

import com.tallezo.velrenor.application.Constants;
import com.tallezo.velrenor.classadmin.struts.actionform.ClassInfoForm;
import com.tallezo.velrenor.gateway.system.ClassRelationshipManager;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;

import gateway.ClassConf;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Creates a new class or saves changes to an existing one from the class
 * info form.
 */
public class SaveClass extends Action {
	private static final Log log = LogFactory.getLog(SaveClass.class);

	/**
	 * Order matters: authorize, resolve the existing class, reject a duplicate name, copy form
	 * fields, persist, then set the session class. Nothing is written until persistClass.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Context ctx = Context.getContext(request);
		// The privilege check runs before any lookup, so unauthorized users touch no class data.
		if (ctx.notAuthorized(SystemPrivilege.EDIT_CLASS)) {
			return mapping.findForward(Constants.AUTHORIZATION_ERROR);
		}

		ClassInfoForm classForm = (ClassInfoForm) form;
		boolean grantInstructor = false;
		boolean nameCollision=false;
		// A null result is treated below as creating a new class.
		ClassDTO currentDTO = ClassRelationshipManager.getClassDTO(classForm
				.getClassId());
		
		ClassDTO saveClassDTO = null;
		
		IClassesServiceProvider classesSrv = ServiceFactory.classesService();
		
		ClassDTO tmpClassDto = classesSrv.findClassByName(classForm.getClassName());
		if (tmpClassDto != null && currentDTO == null ) {
			// check that class name doesn't duplicate another class.
			nameCollision = true;
		} else if (tmpClassDto != null && currentDTO != null) {
			// A name match against the class being edited is not a collision. This relies on
			// ClassDTO.equals.
			if (!tmpClassDto.equals(currentDTO))
				nameCollision = true;
			else
				saveClassDTO = (ClassDTO)currentDTO.clone();	
			
		} else if (currentDTO == null) {
			// This is a new class not based on any existing class so we create
			// a "blank" ClassDTO from scratch
			saveClassDTO = new ClassDTO();
			// The creation date is set only for brand-new classes. Edits keep the copied date.
			saveClassDTO.setCreationDate(new Date());

			// The parent of a class defaults to "null" when the class does not
			// have a parent of it's own.
			if (classForm.getParent().longValue() != -1) {
				// A parent of -1 means no parent. The form's parent must be non-null here, or
				// unboxing throws.
				ClassDTO parentDTO = ClassRelationshipManager
						.getClassDTO(classForm.getParent());
				saveClassDTO.setParent(parentDTO);
			}

		} else {
			// This is an existing class, so we work on a copy of it
			saveClassDTO = (ClassDTO) currentDTO.clone();
		}
		
		// Returns before any field is copied or persisted.
		if (nameCollision){
			ActionMessages errors = new ActionMessages();
			ActionMessage error = new ActionMessage(
					"SaveClass.error.duplicate_name.msg");
			errors.add("org.apache.struts.action.ERROR", error);
			saveErrors(request, errors);
			log.error(new StringBuilder().append("Class creation failed: A class with that name already exists - ").append(classForm.getClassName()).toString());
			return mapping.findForward(Constants.FAILURE);
		}

		// Each form string must be non-null, or trim throws.
		saveClassDTO.setCourseId(classForm.getCourseId().trim());
		saveClassDTO.setName(classForm.getClassName().trim());
		saveClassDTO.setShortName(classForm.getClassShortName().trim());
		saveClassDTO.setSchool(classForm.getSchool().trim());
		saveClassDTO.setDescription(classForm.getDescription().trim());
		saveClassDTO.setDescriptionUrl(classForm.getDescriptionUrl().trim());
		saveClassDTO.setDescriptionUrlText(classForm.getDescriptionUrlText().trim());
		saveClassDTO.setDescription(classForm.getDescription().trim());
		saveClassDTO.setDetailsHtml(classForm.getDetailsHtml().trim());
		
	    saveClassDTO.setAssignmentDisplayMode(classForm.getAssignmentDisplayMode());
		saveClassDTO.setWeight(classForm.getWeight());
		// assign the instructor chosen on the form when the update
		// instructor checkbox is checked
		if (classForm.isUpdateInstructor()) {
			// locate the instructor from the form for the new class
			UserDTO instructorDTO = ServiceFactory.profileService().findProfileByUid(classForm.getUid());
			saveClassDTO.setInstructor(instructorDTO);
			// The grant flag reaches persistClass only when the instructor was changed on this
			// save.
			grantInstructor = true;
		}

		saveClassDTO.setFeatured(classForm.isFeatured());
		saveClassDTO.setRegistrationLocked(classForm.isRegistrationLocked());
		saveClassDTO.setAnonymousAccess(classForm.isAnonymousAccess());
		saveClassDTO.setAllowDrop(classForm.isAllowDrop());
		saveClassDTO.setDefaultRoleId(classForm.getDefaultRoleId());
		// Every saved class is made visible, whatever its previous state.
		saveClassDTO.setVisible(true);

		// persist the class and make it the current class of the session
		try {
			// Persisting must come first: the log and the session below read the class id after
			// the save.
			SystemConf.persistClass(saveClassDTO, grantInstructor);
			log.info(new StringBuilder().append("Creating new class with ID: ").append(saveClassDTO.getCid()).toString());
			Context context = (Context) request.getSession().getAttribute(
					Constants.USER_CONTEXT);
			context.setCid(saveClassDTO.getCid());
		} catch (ClassConf.AssignmentSaveException asx) {
			// On failure the session's current class is left unchanged.
			ActionMessages errors = new ActionMessages();
			ActionMessage error = new ActionMessage(
					"SaveClass.error.msg", saveClassDTO.getName(), asx.getUserFriendlyMessage());
			errors.add("org.apache.struts.action.ERROR", error);
			saveErrors(request, errors);
			log.error(new StringBuilder().append("Class creation failed: ").append(asx.getUserFriendlyMessage()).toString());
			return mapping.findForward(Constants.FAILURE);
		}
		// The success message goes through the error key, so pages show it wherever errors are
		// displayed.
		ActionMessages errors = new ActionMessages();
		ActionMessage error = new ActionMessage(
				"SaveClass.success.msg");
		errors.add("org.apache.struts.action.ERROR", error);
		saveErrors(request, errors);
		return mapping.findForward(Constants.SUCCESS);

	}

}
