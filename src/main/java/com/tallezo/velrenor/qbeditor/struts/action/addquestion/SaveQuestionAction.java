package com.tallezo.velrenor.qbeditor.struts.action.addquestion;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.qbeditor.struts.actionform.addquestion.AddQuestionActionForm;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.UnknownModeException;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.RedirectingActionForward;

/**
 * Template for saving: execute fills fields from the form, calls parseFields, then
 * constructAndForward. Subclasses override those two steps.
 */
public abstract class SaveQuestionAction extends QuestionAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        // Set before any return, so every forward target, including the error pages, can read the
        // form.
        request.setAttribute("questionForm", form);

        // Only EDIT_QUESTION is checked, for both new and existing questions.
        if (Context.getContext(request).notAuthorized(ClassPrivilege.EDIT_QUESTION)) {
            return mapping.findForward("authorizationError");
        }

        AddQuestionActionForm questionForm = (AddQuestionActionForm) form;
        // For an existing question this includes its "id", so the form's values are laid over the
        // stored fields and the save replaces that record.
        Fields fields = getFields(request);

        // if there are no fields, assume that no "id" is present, and create new.
        if (fields == null) {
            fields = new Fields();
        }

        questionForm.fillFields(fields);
        ActionForward parseResults = parseFields(fields, mapping, request);
        // A non-null result is an error forward from parsing, so nothing is saved.
        if (parseResults != null) {
            return parseResults;
        }
        ActionForward forward = null;
        try {
            forward = constructAndForward(fields, questionForm, request);
            return forward;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Add the exceptions messages as errors.
            ActionMessages messages = new ActionMessages();
            messages.add("org.apache.struts.action.ERROR", new ActionMessage("AddInlineForm.syntax.error", e.getMessage()));
            saveErrors(request, messages);
            // "success" is used for errors too; it returns to the form with the messages.
            return mapping.findForward("success");
        }
    }

    /**
     * The default implementation. This function is expected to be overridden.
     * 
     * @param fields
     * @param mapping
     * @param request
     * @return
     */
    protected ActionForward parseFields(Fields fields, ActionMapping mapping, HttpServletRequest request) {
        return null;
    }

    /**
     * This method will construct and forward to a new URL location.  To do this,
     * all the question fields must be passed in.
     * 
     * @param fields
     * @param questionForm
     * @param request
     * @return
     * @throws UnknownModeException
     * @throws InitException
     * @throws ServiceProviderException
     */
    protected ActionForward constructAndForward(Fields fields, AddQuestionActionForm questionForm, HttpServletRequest request) throws UnknownModeException, InitException,
            ServiceProviderException {

        Question qu = Question.constructQuestion(fields);
        // A question that fails to initialize throws with its incomplete message before anything
        // is written to the database.
        if (!qu.initialize(null)) {
            String msg = qu.getIncompleteMsg();
            throw new InitException(msg);
        }

        QuestionDTO savedQuestion = saveToDatabase(fields, request);

        return new RedirectingActionForward(getRepositoryUrl(savedQuestion.getUid()));
    }

    /**
     * Builds the repository URL for the question with the given uid.
     * 
     * @param uid
     * @return
     */
    private String getRepositoryUrl(UUID uid) {
        String tc;
        try {
            // The first 8 characters of the instance uid's string form, which is its first hex
            // group. If the lookup fails, the URL has no prefix.
            tc = VelreNorSystemConfiguration.getCreateInstanceUid().toString().substring(0, 8);
        }
        catch (ServiceProviderException e) {
            tc = ""; //$NON-NLS-1$
        }
        return "Questions.do?groups=#" + tc + "/class/questions/" + uid; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static QuestionDTO saveToDatabase(Fields fields, HttpServletRequest request) {
        // A missing or non-numeric "id" is passed to saveToDatabase as 0.
        Object idValue = fields.get("id");
        String idString = idValue != null ? idValue.toString() : null;
        Long id;
        if (idString != null) {
            try {
                id = Long.parseLong(idString);
            }
            catch (NumberFormatException ex) {
                id = 0L;
            }
        }
        else {
            id = 0L;
        }
        HttpSession session = request.getSession();

        Context context = Context.getContext(session);

        ClassDTO author = context.getClassDTO();

        // The author and school fields are added only for a logged-in user. If a lookup throws,
        // the save is abandoned.
        if (context.getUser() != null) {
            try {
                fields.put("modifiedBy", context.getUser().getCreateAuthorUid().toString()); //$NON-NLS-1$
                fields.put("school", VelreNorSystemConfiguration.getCreateTopSchoolUid().toString()); //$NON-NLS-1$
            }
            catch (ServiceProviderException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
            fields.put("attributeAuthor", Boolean.toString(true)); //$NON-NLS-1$
        }

        return Question.saveToDB(id, fields, author);
    }
}
