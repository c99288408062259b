/*
 * Force-grades test records, either every active record of one assignment in the signed-in class
 * or every active record of one user in that class. Both public entry points check the
 * FORCE_GRADE_ASSIGNMENT privilege first, load the needed objects through ServiceFactory, and pass
 * the records to grade. Service failures are rethrown as unchecked RuntimeExceptions. grade skips
 * records whose owner currently has an active session, unless that owner is the grader. It grades
 * each remaining record through the class configuration's Student entry and then records it.
 */
package com.tallezo.velrenor.gbk.forceGrade.struts.action;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.ActiveSessions;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.utilities.struts.ActionUtils;

import gateway.ClassConf;
import gateway.Student;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ForceGradeAction extends DispatchAction {

    private Log log = LogFactory.getLog(ForceGradeAction.class);

    /**
     * DispatchAction calls this when the request names no dispatch method, so the default
     * behaviour is the assignment flow.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        return assignment(mapping, form, request, response);
    }

    /**
     * Force grades some or perhaps all users of a specified assignment.
     */
    public ActionForward assignment(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        Context ctx = Context.getContext(request.getSession(false));

        // The privilege check runs before any request parameter is read, so unauthorized requests
        // never reach the services.
        if (ctx.notAuthorized(ClassPrivilege.FORCE_GRADE_ASSIGNMENT)) {
            return mapping.findForward("authorizationError");
        }

        // Long.parseLong throws NumberFormatException when "asgnid" is absent or not numeric;
        // nothing here catches it.
        Long asgnId = Long.parseLong(request.getParameter("asgnid"));
        AssignmentDTO asgnDTO = null;
        try {
            asgnDTO = ServiceFactory.assignmentService().findById(asgnId);
        } catch (ServiceProviderException e) {
            throw new RuntimeException(e);
        }
        ClassDTO classDTO = ctx.getClassDTO();

        if (this.log.isDebugEnabled()) {
            this.log.debug(new StringBuilder("Force grading assignment: ").append(asgnDTO.getName())
                    .append(" in class: ").append(classDTO.getName()).toString());
        }

        // Do the actual grading.
        if (request.getParameter("submit") != null) {
            // Runs only when the request carries a "submit" parameter; without it the action just
            // forwards to the display with the assignment and class set.
            List<TestRecordDTO> trDTOs = new ArrayList<TestRecordDTO>();
            try {
                trDTOs = ServiceFactory.testRecordService().getActive(asgnDTO.getId(), classDTO.getCid());
            } catch (ServiceProviderException e) {
                throw new RuntimeException(e);
            }
            grade(trDTOs, request);
            // Set only after grading has run, so the view can tell a completed submit from a first
            // display.
            request.setAttribute("close", "true");
        }

        // The ForceGrade tile controller reads these two attributes back by the same names.
        request.setAttribute("asgn", asgnDTO);
        request.setAttribute("classDTO", classDTO);

        return mapping.findForward("display");
    }

    /**
     * Force grades a user's assignment
     */
    public ActionForward user(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        Context ctx = Context.getContext(request.getSession(false));

        if (ctx.notAuthorized(ClassPrivilege.FORCE_GRADE_ASSIGNMENT)) {
            return mapping.findForward("authorizationError");
        }

        // The user id is taken from "uid", falling back to "userId" when "uid" is absent.
        String uid = request.getParameter("uid");
        if (uid == null) {
            uid = request.getParameter("userId");
        }
        UserDTO uDTO = null;
        try {
            uDTO = ServiceFactory.profileService().findProfileByUid(uid);
        } catch (ServiceProviderException e) {
            throw new RuntimeException(e);
        }

        ClassDTO classDTO = ctx.getClassDTO();

        if (this.log.isDebugEnabled()) {
            this.log.debug(new StringBuilder("Force grading user: ").append(uDTO.getFullName()).append(" in class: ")
                    .append(classDTO.getName()).toString());
        }

        List<TestRecordDTO> trDTOs = new ArrayList<TestRecordDTO>();
        try {
            // Unlike the assignment flow, this takes the user's active records across every
            // assignment of the class and always grades them, with no submit check.
            trDTOs = ServiceFactory.testRecordService().getActiveByUserInClass(uDTO.getId(), classDTO.getCid());
        } catch (ServiceProviderException e) {
            throw new RuntimeException(e);
        }
        grade(trDTOs, request);

        return mapping.findForward("user");
    }

    /**
     * Works on the session's current class and user; the caller supplies only the records and the
     * request to reach the session.
     */
    private void grade(List<TestRecordDTO> trDTOs, HttpServletRequest request) {
        Context ctx = Context.getContext(request.getSession(false));

        ClassDTO classDTO = ctx.getClassDTO();
        UserDTO userDTO = ctx.getUser();
        for (TestRecordDTO trDTO : trDTOs) {
            // A record is left ungraded when it belongs to someone else who has an active session.
            // For example, the grader's own record is always processed, while another student's
            // record is processed only when that student has no active session.
            if (!trDTO.getUser().equals(userDTO) && ActiveSessions.isActive(trDTO.getUser().getId())) continue;

            ClassConf cc = SystemConf.getClassConf(classDTO);
            Student st = cc.getStudent(trDTO.getUser().getUid());
            // Records whose owner has no Student entry in the class configuration are skipped
            // without notice.
            if (st != null) {
                Student.TestRecord tr = st.getTestRecordById(trDTO.getId());
                if (this.log.isDebugEnabled()) {
                    this.log.debug(new StringBuilder("Force grading testrecord for user: ").append(trDTO.getUser().getUid()).toString());
                }
                // grade marks the record with the signed-in user as grader, and record follows so
                // the graded state is stored.
                tr.grade(true, ctx.getUser());
                tr.record();
                // When the grader's own record was graded, the cached "student" session attribute
                // is removed.
                if (trDTO.getUser().equals(userDTO)) {
                    ActionUtils.getSession(request).removeAttribute("student");
                }
            }
        }
    }

}
