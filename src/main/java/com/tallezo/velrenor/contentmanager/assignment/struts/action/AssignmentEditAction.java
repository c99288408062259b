package com.tallezo.velrenor.contentmanager.assignment.struts.action;

import com.tallezo.velrenor.contentmanager.assignment.struts.actionform.AssignmentEditForm;
import com.tallezo.velrenor.contentmanager.assignment.struts.logic.AdaptiveQuestionSelector;
import com.tallezo.velrenor.contentmanager.assignment.struts.logic.QuestionSelector;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.utilities.struts.ActionUtils;

import gateway.AdaptiveAssignment;
import gateway.Assignment;
import gateway.AssignmentContent;
import gateway.ClassConf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The assignment editor: builds an assignment, plain or adaptive, from question groups. The
 * assignment being edited stays in the session ("assignment"); actionID "New" (with adaptive)
 * starts one, a homework of its kind, "Edit" (with assignmentId, an assignment class id) loads one,
 * "Save" stores it in the class with the form's mode (modeOrdinal) where one is given; every other
 * actionID is a step of the question selector.
 */
public class AssignmentEditAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_ASSIGNMENT)) {
            return mapping.findForward("authorizationError");
        }
        AssignmentEditForm theForm = (AssignmentEditForm) form;
        HttpSession session = request.getSession();
        ClassConf classConf = ActionUtils.getClassConf(request);
        String action = theForm.getActionID() == null ? "" : theForm.getActionID();

        Assignment assignment = (Assignment) session.getAttribute("assignment");
        if ("New".equals(action) || assignment == null) {
            AssignmentDTO dto = new AssignmentDTO();
            dto.setAdaptive("true".equals(request.getParameter("adaptive")));
            assignment = Assignment.getAssignment(classConf, AssignmentContent.getAssignmentContent(dto));
            if (assignment instanceof AdaptiveAssignment) {
                // the editor works on a branch of an adaptive assignment: a new one starts with one
                ((AdaptiveAssignment) assignment).newBranch("", 1);
            }
            // a new assignment is a homework of its kind until the form names another mode
            assignment.setModeOrdinal((dto.isAdaptive() ? Assignment.Mode.ADAPTIVE_UNPROCTORED : Assignment.Mode.UNPROCTORED)
                    .getModeOrdinal());
            session.setAttribute("assignment", assignment);
        } else if ("Edit".equals(action)) {
            assignment = classConf.getAssignmentByAssignmentClassId(theForm.getAssignmentId());
            if (assignment == null) {
                return mapping.findForward("authorizationError");
            }
            session.setAttribute("assignment", assignment);
            theForm.cloneAssignmentData(assignment);
        }

        QuestionSelector selector = assignment instanceof AdaptiveAssignment ? new AdaptiveQuestionSelector()
                : new QuestionSelector();
        selector.process(request, theForm);

        if ("Save".equals(action)) {
            assignment.setName(theForm.getName());
            if (theForm.getModeOrdinal() >= 0) {
                assignment.setModeOrdinal(theForm.getModeOrdinal());
            }
            try {
                if (assignment.getAssignmentClassId() > 0) {
                    classConf.updateAssignment(assignment, true, Context.getContext(request).getUser().getCreateAuthorUid());
                } else {
                    classConf.addAssignment(assignment, true, Context.getContext(request).getUser().getCreateAuthorUid());
                }
                session.removeAttribute("assignment");
                return mapping.findForward("saved");
            } catch (ClassConf.AssignmentSaveException e) {
                ActionMessages messages = new ActionMessages();
                messages.add("org.apache.struts.action.ERROR", new ActionMessage(e.getUserFriendlyMessage(), false));
                saveErrors(request, messages);
            }
        }
        selector.prepare(request, theForm);
        return mapping.findForward("edit");
    }
}
