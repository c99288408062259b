/*
 * Chooses between editing an existing question and creating a new one for the editor page. The
 * question fields are loaded from the request's uid through getFields. When they exist, a
 * subclass-supplied form is filled from them, the EDIT_QUESTION privilege is checked, and the
 * request forwards to "edit". Otherwise CREATE_QUESTION is checked and it forwards to "new". Both
 * prepare hooks store the form under the request attribute "questionForm".
 */
package com.tallezo.velrenor.qbeditor.struts.action.addquestion;

import com.tallezo.velrenor.qbeditor.struts.actionform.addquestion.AddQuestionActionForm;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

import gateway.question.Fields;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class AddQuestionAction extends QuestionAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Null when the uid parameter is missing, empty or not a valid UUID, or when no current
        // revision loads; a failed load throws IllegalStateException instead.
        Fields fields = getFields(request);

        AddQuestionActionForm questionForm = getQuestionForm(request, fields);

        // if uid is specified, edit existing question
        if (questionForm != null) {
            if (Context.getContext(request).notAuthorized(ClassPrivilege.EDIT_QUESTION)) {
                return mapping.findForward("authorizationError");
            }
            // there is a valid uid.. edit existing question
            prepareForEdit(request, questionForm, fields);

            return mapping.findForward("edit");
        }
        else {
            // there is no uid attribute.. create new question
            if (Context.getContext(request).notAuthorized(ClassPrivilege.CREATE_QUESTION)) {
                return mapping.findForward("authorizationError");
            }
            // questionForm is always null on this branch, so the default hook stores null as
            // "questionForm".
            prepareForNew(request, questionForm);

            return mapping.findForward("new");
        }
    }

    protected void prepareForNew(HttpServletRequest request, AddQuestionActionForm questionForm) {
        request.setAttribute("questionForm", questionForm);
    }

    private AddQuestionActionForm getQuestionForm(HttpServletRequest request, Fields fields) {
        AddQuestionActionForm questionForm = null;
        if (fields != null) {
            questionForm = getForm();
            // getForm must return a non-null form, since it is filled directly here.
            questionForm.fillFromFields(fields);
        }
        return questionForm;
    }

    protected abstract AddQuestionActionForm getForm();

    protected void prepareForEdit(HttpServletRequest request, AddQuestionActionForm questionForm, Fields fields) {
        request.setAttribute("questionForm", questionForm);
    }

}
