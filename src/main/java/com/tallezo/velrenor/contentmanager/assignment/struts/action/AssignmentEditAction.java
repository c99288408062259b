package com.tallezo.velrenor.contentmanager.assignment.struts.action;

import com.tallezo.velrenor.contentmanager.assignment.struts.actionform.AssignmentEditForm;
import com.tallezo.velrenor.contentmanager.assignment.struts.logic.AdaptiveQuestionSelector;
import com.tallezo.velrenor.contentmanager.assignment.struts.logic.QuestionSelector;
import com.tallezo.velrenor.pm.dto.AssignmentAdvancedPolicyDTO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.utilities.struts.ActionUtils;

import gateway.AdaptiveAssignment;
import gateway.Assignment;
import gateway.AssignmentContent;
import gateway.ClassConf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * The assignment editor: builds an assignment, plain or adaptive, from question groups, with its
 * properties and policies. The assignment being edited stays in the session ("assignment");
 * actionID "New" (with adaptive) starts one, a homework of its kind, "Edit" (with assignmentId, an
 * assignment class id) loads a copy of one, and both fill the form from it; "Save" stores the form's
 * properties and policies in it and it in the class; every other actionID is a step of the question
 * selector.
 */
public class AssignmentEditAction extends Action {

    /** The rules of an adaptive assignment: the form's fields and its adaptive policy's rules go by the same names. */
    private static final String[] ADAPTIVE_RULES = {"exitOnQuestionsSeen", "exitQuestionsSeen", "exitOnQuestionsCorrect",
        "exitQuestionsCorrect", "exitOnQuestionsIncorrect", "exitQuestionsIncorrect", "increaseDifficulty",
        "increaseDifficultyStreak", "decreaseDifficulty", "decreaseDifficultyStreak", "branchComplete", "adaptivePolicy", "algorithm"};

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
        if ("Edit".equals(action)) {
            Assignment saved = classConf.getAssignmentByAssignmentClassId(theForm.getAssignmentId());
            if (saved == null) {
                return mapping.findForward("authorizationError");
            }
            // edited on its own copy: the class's assignment changes on Save alone
            assignment = Assignment.getAssignment(classConf, AssignmentContent.getAssignmentContent(saved.getAssignmentDTO()))
                    .loadFromDb(saved.getAssignmentClass());
            session.setAttribute("assignment", assignment);
        } else if ("New".equals(action) || assignment == null) {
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
        }

        QuestionSelector selector = assignment instanceof AdaptiveAssignment ? new AdaptiveQuestionSelector()
                : new QuestionSelector();
        if ("Edit".equals(action) || "New".equals(action)) {
            // the form shows the assignment as it stands; nothing posted is to process
            theForm.cloneAssignmentData(assignment);
            loadPolicies(theForm, assignment, classConf);
            // the selector keeps the banks it lists for the session: they are read again from the
            // current class, with the groups made since
            session.removeAttribute("questionBankNames");
        } else {
            selector.process(request, theForm);
        }

        if ("Save".equals(action)) {
            if (Context.getContext(request).notAuthorized(assignment.getAssignmentClassId() > 0
                    ? ClassPrivilege.EDIT_ASSIGNMENT : ClassPrivilege.CREATE_ASSIGNMENT)) {
                return mapping.findForward("authorizationError");
            }
            savePolicies(theForm, assignment, classConf);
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
        request.setAttribute("otherAssignments", otherAssignments(assignment, classConf));
        return mapping.findForward("edit");
    }

    /** The policy editor's fields from the assignment: its policies, its advanced policy and its adaptive rules. */
    private static void loadPolicies(AssignmentEditForm form, Assignment a, ClassConf classConf) throws Exception {
        if (a instanceof AdaptiveAssignment) {
            for (String rule : ADAPTIVE_RULES) {
                String value = ((AdaptiveAssignment) a).getPolicyRule(rule);
                if (value != null) {
                    BeanUtils.setProperty(form, rule, value);
                }
            }
        }
        form.setModeOrdinal(a.getMode().getModeOrdinal());
        form.setStartDate(a.getStart() == null ? -1 : a.getStart().getTime());
        form.setEndDate(a.getEnd() == null ? -1 : a.getEnd().getTime());
        form.setRestrictDate(a.isDelayedFeedback() && a.getRestrictFeedbackDate() != null ? a.getRestrictFeedbackDate().getTime() : -1);
        form.setTimeLimit(a.getTimeLimit());
        form.setPassingScore(a.getPassingScore());
        form.setQuPerPage(a.getQuPerPage());
        Assignment.FeedbackPolicy after = a.getFeedbackPolicy(), inSession = a.getInSessionFeedbackPolicy();
        form.setGradeReported(after.isGradeReported());
        form.setShowAnswer(after.getAnswerPolicy().ordinal());
        form.setShowComment(after.getCommentPolicy().ordinal());
        form.setInSessionGradeReported(inSession.isGradeReported());
        form.setShowInSessionAnswer(inSession.getAnswerPolicy().ordinal());
        form.setShowInSessionComment(inSession.getCommentPolicy().ordinal());
        form.setHintsShown(a.isHintsShown());
        form.setShowOneHint(a.isShowOneHint());
        form.setStartAuthorizationRequired(a.isStartAuthorizationRequired());
        form.setTargeted(a.isTargeted());
        form.setReuseAlgorithmicVariables(a.isReuseAlgorithmicVariables());
        form.setPrintable(a.isPrintable());
        form.setVisible(a.isVisible());
        form.setVisibleTimeRange(a.isVisibleTimeRange());
        form.setShowAdaptiveProgress(a.isShowAdaptiveProgress());
        form.setUseLockdown(a.isUseLockdown());
        form.setShowCurrentGrade(a.getPolicy().isShowCurrentGrade());
        form.setAllowResubmitQuestion(a.getPolicy().isAllowResubmitQuestion());
        form.setIpRestrictions(a.getIpRestrictions());
        form.setActiveCounter(a.getAssignmentClassId() > 0 ? a.getActiveCounter() : 0);
        for (AssignmentAdvancedPolicyDTO p : a.getAdvancedPolicy()) {
            Assignment other = p.has() ? classConf.getAssignmentByContentId(p.getAssignmentId()) : null;
            if (!p.has() && p.getAssignmentId() == a.getContentId()) {
                form.setMaxAttempts(p.getKeyword());
            } else if (other != null) {
                form.setCriterion((int) other.getAssignmentClassId());
                form.setElement(p.getKeyword());
            }
        }
    }

    /** Stores the form's properties, policies and adaptive rules in the assignment. */
    private static void savePolicies(AssignmentEditForm form, Assignment a, ClassConf classConf) throws Exception {
        if (a instanceof AdaptiveAssignment) {
            for (String rule : ADAPTIVE_RULES) {
                ((AdaptiveAssignment) a).setPolicyRule(rule, BeanUtils.getProperty(form, rule));
            }
        }
        a.setName(form.getName());
        a.setShortName(form.getShortName());
        a.setDescription(form.getDescription());
        a.setHeaderText(form.getHeaderText());
        a.setExitText(form.getExitText());
        if (form.getModeOrdinal() >= 0) {
            a.setModeOrdinal(form.getModeOrdinal());
        }
        a.setStart(form.isStartDatePresent() ? new Date(form.getStartDate()) : null);
        a.setEnd(form.isEndDatePresent() ? new Date(form.getEndDate()) : null);
        // the feedback waits for the restrict date where there is one
        a.setRestrictFeedbackDate(form.isRestrictDatePresent() ? new Date(form.getRestrictDate()) : null);
        a.setDelayedFeedback(form.isRestrictDatePresent());
        a.setTimeLimit(form.getTimeLimit());
        a.setPassingScore(form.getPassingScore());
        a.setQuPerPage(form.getQuPerPage());
        a.setFeedbackPolicy(false, form.isGradeReported(), Math.max(0, form.getShowAnswer()), Math.max(0, form.getShowComment()));
        a.setFeedbackPolicy(true, form.isInSessionGradeReported(), Math.max(0, form.getShowInSessionAnswer()),
                Math.max(0, form.getShowInSessionComment()));
        a.setHintsShown(form.isHintsShown());
        a.setShowOneHint(form.isShowOneHint());
        a.setStartAuthorizationRequired(form.isStartAuthorizationRequired());
        a.setTargeted(form.isTargeted());
        a.setReuseAlgorithmicVariables(form.isReuseAlgorithmicVariables());
        a.setPrintable(form.isPrintable());
        a.setVisible(form.isVisible());
        a.setVisibleTimeRange(form.isVisibleTimeRange());
        a.setShowAdaptiveProgress(form.isShowAdaptiveProgress());
        a.setUseLockdown(form.isUseLockdown());
        a.setShowCurrentGrade(form.isShowCurrentGrade());
        a.setAllowResubmitQuestion(form.isAllowResubmitQuestion());
        a.setIpRestrictions(form.getIpRestrictions());
        List<AssignmentAdvancedPolicyDTO> advanced = new ArrayList<AssignmentAdvancedPolicyDTO>();
        if (form.getMaxAttempts() > 0) {
            advanced.add(condition(a, form.getMaxAttempts(), false));
        }
        Assignment other = form.getCriterion() > 0 ? classConf.getAssignmentByAssignmentClassId(form.getCriterion()) : null;
        if (other != null && form.getElement() > 0) {
            advanced.add(condition(other, form.getElement(), true));
        }
        a.setAdvancedPolicy(advanced);
    }

    /** The student must have taken the assignment at least times (has), or fewer. */
    private static AssignmentAdvancedPolicyDTO condition(Assignment a, int times, boolean has) {
        AssignmentAdvancedPolicyDTO p = new AssignmentAdvancedPolicyDTO();
        p.setAssignmentId(a.getContentId());
        p.setKeyword(times);
        p.setHas(has);
        return p;
    }

    /** The class's other assignments, which a condition of the advanced policy may name. */
    private static List<LabelValueBean> otherAssignments(Assignment a, ClassConf classConf) {
        List<LabelValueBean> list = new ArrayList<LabelValueBean>();
        for (Assignment other : classConf.getAssignments()) {
            if (other.getContentId() != a.getContentId()) {
                list.add(new LabelValueBean(other.getName(), String.valueOf(other.getAssignmentClassId())));
            }
        }
        return list;
    }
}
