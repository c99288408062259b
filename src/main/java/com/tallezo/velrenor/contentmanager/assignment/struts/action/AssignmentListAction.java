/*
 * Puts the current class and its assignments into the request for the assignment list page. The
 * view privilege is checked first; without a class in the context a global "class.none.msg" error
 * is saved, yet the action still forwards to "list", so that page gets no "taClass" value and no
 * "assignments" attribute.
 */
package com.tallezo.velrenor.contentmanager.assignment.struts.action;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * contentmanager/AssignmentList.do: every assignment of the current class (request attributes
 * "taClass" and "assignments"), each opened in the assignment editor; forward "list".
 */
public class AssignmentListAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Context ctx = Context.getContext(request);
        if (ctx.notAuthorized(ClassPrivilege.VIEW_ASSIGNMENT)) {
            return mapping.findForward("authorizationError");
        }
        ClassDTO classDTO = ctx.getClassDTO();
        if (classDTO == null) {
            ActionMessages errors = new ActionMessages();
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("class.none.msg"));
            saveErrors(request, errors);
        }
        // With a null class this call has the same effect as removing the attribute, as the
        // servlet API defines for a null value.
        request.setAttribute("taClass", classDTO);
        if (classDTO != null) {
            // Reached only with a class, so the class configuration lookup never gets null here.
            request.setAttribute("assignments", SystemConf.getClassConf(classDTO).getAssignments());
        }
        return mapping.findForward("list");
    }
}
