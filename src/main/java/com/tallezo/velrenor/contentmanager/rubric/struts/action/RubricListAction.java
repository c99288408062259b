/*
 * Struts dispatch action for rubric tables: listing, viewing, previewing and grading against an
 * external assignment's test record, saving rubric results, deleting, and copying. Each entry
 * point checks a class or profile privilege first and returns the "authorizationError" forward
 * when it is missing. getList loads the rubrics of the current class and its ancestor classes into
 * the request; list, and through it delete and copy, redisplay that list afterwards. The view,
 * preview and grade paths fill the form with the rubric's content, name and total points and set
 * "rtMode" to tell the shared "view" page which mode to render.
 */
package com.tallezo.velrenor.contentmanager.rubric.struts.action;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.contentmanager.rubric.struts.actionform.RubricListForm;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.externaltestrecord.IExternalTestRecordServiceProvider;
import com.tallezo.velrenor.persistence.service.rubric.IRubricServiceProvider;
import com.tallezo.velrenor.persistence.service.rubric.RubricServiceProvider;
import com.tallezo.velrenor.pm.dto.ExternalAssignmentDTO;
import com.tallezo.velrenor.pm.dto.ExternalTestRecordDTO;
import com.tallezo.velrenor.pm.dto.RubricDTO;
import com.tallezo.velrenor.pm.dto.misc.IdIdNameScoreDateDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.roleprivileges.ProfilePrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.utilities.struts.ActionUtils;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.actions.DispatchAction;

public class RubricListAction extends DispatchAction {

    /**
     * Values stored in the "rtMode" request attribute for the "view" forward; edit mode is not set
     * anywhere in this class.
     */
    public static final int RUBRIC_MODE_EDIT = 0;
    public static final int RUBRIC_MODE_VIEW = 1;
    public static final int RUBRIC_MODE_PREVIEW = 2;
    public static final int RUBRIC_MODE_GRADE = 3;
    
    /**
     * These pieces build copy names: the first copy of "Quiz" is "Copy of Quiz", and later ones
     * are "Copy(2) of Quiz", "Copy(3) of Quiz" and so on.
     */
    private static final String STRING_COPY_OF = "Copy of ";
    private static final String STRING_OF = ") of ";
    private static final String STRING_COPY = "Copy(";
    
    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // A request with no dispatch method name shows the list.
        return list(mapping, form, request, response);
    }

    public ActionForward list(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_RUBRIC_TABLE)) {
            return mapping.findForward("authorizationError");
        }
        
        getList(request);
        return mapping.findForward("list");

    }
    
    @SuppressWarnings("unchecked")
    private List<IdIdNameScoreDateDTO> getList(HttpServletRequest request) throws ServiceProviderException {
        Context context = ActionUtils.getContext(request);
        // Rubrics from the current class and all of its ancestor classes are listed. The list is
        // both stored for the page and returned, so copy can check names against it.
        Long[] classList = SystemConf.getClassAncestorIds(context.getClassDTO());
        List<IdIdNameScoreDateDTO> dtos = ServiceFactory.rubricService().findByClassList(classList);
        request.setAttribute("rubricList", dtos);
        request.setAttribute("cid", context.getCid());
        return dtos;
    }
    
    public ActionForward view(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        RubricListForm theForm = (RubricListForm) form;
        Context ctx = Context.getContext(request);
        
        //checking authorization
        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_RUBRIC_TABLE)) {
            return mapping.findForward("authorizationError");
        }
        
        RubricDTO dto = ServiceFactory.rubricService().findByTheId(theForm.getRubricId());
        theForm.setContent(dto.getContent());
        theForm.setName(dto.getName());
        
        request.setAttribute("userName", ActionUtils.javaScriptEscape(ctx.getUser().getDisplayName()));
        // The student id is shown only when the SHOW_STUDENT_ID setting is "true", ignoring case;
        // otherwise an empty string is escaped and sent. The same rule is repeated in preview and
        // grade.
        request.setAttribute("studentId", 
                ActionUtils.javaScriptEscape(VelreNorSystemConfiguration.getProperty("SHOW_STUDENT_ID").equalsIgnoreCase("true") ? ctx.getUser().getStudentID() : ""));
        request.setAttribute("moduleName", ActionUtils.javaScriptEscape(theForm.getName()));
        theForm.setTotalPoints(dto.getTotalPoints());

        request.setAttribute("rtMode", RubricListAction.RUBRIC_MODE_VIEW);
        return mapping.findForward("view");
    }
    
    public ActionForward preview(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        RubricListForm theForm = (RubricListForm) form;
        Context ctx = ActionUtils.getContext(request);
        
        //checking authorization
        if (Context.getContext(request).notAuthorized(ProfilePrivilege.VIEW_GRADEBOOK)) {
            return mapping.findForward("authorizationError");
        }
        
        //Find Test Record for External Assignment
        ExternalTestRecordDTO trdto = ServiceFactory.externalTestRecordService().getRecordByUserAssignment(theForm.getAssignmentId(), ctx.getCid(), ctx.getUser().getId());
        ExternalAssignmentDTO adto = ServiceFactory.externalAssignmentService().findByID(theForm.getAssignmentId());
        request.setAttribute("assignmentName",ActionUtils.javaScriptEscape(adto.getName()));
        request.setAttribute("moduleName", ActionUtils.javaScriptEscape(adto.getName()));
        
        if(trdto != null)
        {
            theForm.setTrId(trdto.getId());

            // A rubric id on the test record overrides the assignment's rubric only when it is
            // positive; null or 0 falls back to the assignment's rubric. Grade applies the same
            // rule.
            if(trdto.getRubricId() != null && trdto.getRubricId() > 0)
                theForm.setRubricId(trdto.getRubricId());
            else
                theForm.setRubricId(adto.getRubricId());
            
            request.setAttribute("userName", ActionUtils.javaScriptEscape(trdto.getUser().getDisplayName()));
            request.setAttribute("studentId", 
                    ActionUtils.javaScriptEscape(VelreNorSystemConfiguration.getProperty("SHOW_STUDENT_ID").equalsIgnoreCase("true") ? trdto.getUser().getStudentID() : ""));
            
            theForm.setRubricResult(trdto.getRubricResult());
        } else {
            theForm.setRubricId(adto.getRubricId());
            // With no record, trId is -1 and the result is empty, so the page previews a blank
            // rubric under the current user's name.
            theForm.setTrId(-1L);
            request.setAttribute("userName", ActionUtils.javaScriptEscape(ctx.getUser().getDisplayName()));
            request.setAttribute("studentId", 
                    ActionUtils.javaScriptEscape(VelreNorSystemConfiguration.getProperty("SHOW_STUDENT_ID").equalsIgnoreCase("true") ? ctx.getUser().getStudentID() : ""));
            
            theForm.setRubricResult("");
        }
        
        
        RubricDTO dto = ServiceFactory.rubricService().findByTheId(theForm.getRubricId());
        
        theForm.setContent(dto.getContent());
        theForm.setName(dto.getName());
        theForm.setTotalPoints(dto.getTotalPoints());
        
        request.setAttribute("rtMode", RubricListAction.RUBRIC_MODE_PREVIEW);
        return mapping.findForward("view");
    }
    
    public ActionForward grade(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        RubricListForm theForm = (RubricListForm) form;
        
        if (Context.getContext(request).notAuthorized(ClassPrivilege.EDIT_RUBRIC_TABLE)) {
            return mapping.findForward("authorizationError");
        }
        
        //Find Test Record for External Assignment
        ExternalTestRecordDTO trdto = ServiceFactory.externalTestRecordService().findByID(theForm.getTrId());
        // Both the record and its assignment are found by trId, and the assignment id is written
        // back to the form so the page has it.
        ExternalAssignmentDTO adto = ServiceFactory.externalAssignmentService().findByTestrecordId(theForm.getTrId());
        theForm.setRubricResult(trdto.getRubricResult());
        if(trdto.getRubricId() != null && trdto.getRubricId() > 0)
            theForm.setRubricId(trdto.getRubricId());
        else
            theForm.setRubricId(adto.getRubricId());
        
        theForm.setAssignmentId(adto.getId());
        request.setAttribute("assignmentName",ActionUtils.javaScriptEscape(adto.getName()));
        request.setAttribute("moduleName", ActionUtils.javaScriptEscape(adto.getName()));
        request.setAttribute("userName", ActionUtils.javaScriptEscape(trdto.getUser().getDisplayName()));
        request.setAttribute("studentId", 
                ActionUtils.javaScriptEscape(VelreNorSystemConfiguration.getProperty("SHOW_STUDENT_ID").equalsIgnoreCase("true") ? trdto.getUser().getStudentID() : ""));
        RubricDTO dto = ServiceFactory.rubricService().findByTheId(theForm.getRubricId());
        
        theForm.setContent(dto.getContent());
        theForm.setName(dto.getName());
        theForm.setTotalPoints(dto.getTotalPoints());
        
        request.setAttribute("rtMode", RubricListAction.RUBRIC_MODE_GRADE);
        return mapping.findForward("view");
    }
    
    /**
     * Save Rubric results for external test record
     *
     */
    public ActionForward save(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        RubricListForm theForm = (RubricListForm) form;
        
        if (Context.getContext(request).notAuthorized(ClassPrivilege.EDIT_RUBRIC_TABLE)) {
            return mapping.findForward("authorizationError");
        }
        try
        {
            IExternalTestRecordServiceProvider service = ServiceFactory.externalTestRecordService();

            // The record's rubric id, rubric result and score are overwritten with the form's
            // values in a single save.
            ExternalTestRecordDTO trdto = service.findByID(theForm.getTrId());
            trdto.setRubricId(theForm.getRubricId());
            trdto.setRubricResult(theForm.getRubricResult());
            trdto.setScore(theForm.getScore());

            service.save(trdto);
          
            // The reply is the plain string "OK" or "FAIL" for the "done" forward. Any exception,
            // including a missing record, is printed and reported as "FAIL" instead of being
            // thrown.
            request.setAttribute("stringResponse", "OK");
        } catch(Exception e) {
            e.printStackTrace();
            request.setAttribute("stringResponse", "FAIL");
        }
        
        return mapping.findForward("done");
    }
    
    /**
     * Deletes a rubric
     */
    public ActionForward delete(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        if (Context.getContext(request).notAuthorized(ClassPrivilege.DELETE_RUBRIC_TABLE)) {
            return mapping.findForward("authorizationError");
        }
        RubricListForm theForm = (RubricListForm) form;
        ActionMessages msgs = new ActionMessages();
        IRubricServiceProvider rubricService = ServiceFactory.rubricService();

        // The id is read before the form is reset in the confirmed branch, so the reset cannot
        // change which rubric is deleted.
        long id = theForm.getRubricId();
        RubricDTO dto = rubricService.findByTheId(theForm.getRubricId());

        //check if user still wants to delete the rubric
        StringBuffer confirm = new StringBuffer();
        // Deleting takes two requests. The first request only sends a confirmation, with an in-use
        // warning placed ahead of the named prompt, and deletes nothing. The second request, with
        // the action confirmed, does the delete.
        if (!theForm.isActionConfirmed()) {
            // check if the rubric is in use by any assignment
            if (rubricService.isInUse(id)) {
                confirm.append(MessageUtils.getMessage("msg.RubricList.Delete.RubricInUse")); //add message to confirm that this rubric is in use
            }
            confirm.append(MessageUtils.getMessage("msg.RubricList.Delete.Confirm", new Object[]{dto.getName()})); //build the confirmation message
            ActionUtils.setConfirm(request, confirm.toString()); //send it to the front end to be displayed
        } else {
            form.reset(mapping, request); //reset the information for the given id
            ServiceFactory.beginTransaction();
            try {
                // The rubric and all of its revisions are removed inside one transaction, so a
                // failure rolls back the whole removal.
                rubricService.deleteRubricWithRevisions(id); //delete it
                ServiceFactory.commitTransaction();
            } catch (Exception e) {
                //should never happen, but if it does, revert back
                ServiceFactory.rollbackTransaction();
                // Passing false makes the exception text the displayed message itself rather than
                // a resource key.
                msgs.add("org.apache.struts.action.ERROR", new ActionMessage(e.getMessage(), false));
            }
        }

        //send back error message
        saveErrors(request, msgs);
        // The list is rebuilt after the delete, so a deleted rubric drops out. The list's own
        // privilege check runs again here.
        return list(mapping, form, request, response);
    }
    
     
    /**
     * Copies a Rubric
     * 
     */
    public ActionForward copy(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        //check privileges
        if (Context.getContext(request).notAuthorized(ClassPrivilege.CREATE_RUBRIC_TABLE)) {
            return mapping.findForward("authorizationError");
        }
        RubricListForm theForm = (RubricListForm) form;
        Context ctx = ActionUtils.getContext(request);     
        RubricServiceProvider service = (RubricServiceProvider) ServiceFactory.rubricService();
        // The list is read before the copy is saved, so the name search below checks only rubrics
        // that already exist.
        List<IdIdNameScoreDateDTO> list = getList(request);
        
        //get the clone
        RubricDTO dto = (RubricDTO) service.findByTheId(theForm.getRubricId());
        if (dto != null) {
            //set a new uid and change class, so not to confuse with parent
            //reset id to 0 so that a new record is saved
            dto.setId(0L);
            // The copy also drops the source's latest revision, and it belongs to the current
            // class and user rather than the source's owners.
            dto.setLatestRevision(null);
            dto.setUid(UUID.randomUUID());
            dto.setClassId(ctx.getCid());
            dto.setUserId(ctx.getUser().getId());
            //find a name not already used by another rubric in the list
            String name = dto.getName();
            String newName = RubricListAction.STRING_COPY_OF + name;
            int num = 1;
            boolean ready = false;
            //if list is empty, don't bother checking names
            if (!list.isEmpty()) {
                // Each pass scans the whole list. A clash bumps num and restarts the scan with the
                // next numbered name, and the loop ends after a full pass with no clash. For
                // example, with "Quiz" and "Copy of Quiz" present, the name becomes "Copy(2) of
                // Quiz". If that name is also taken, it becomes "Copy(3) of Quiz".
                while (ready == false) {
                    for (IdIdNameScoreDateDTO ldto : list) {
                        if (ldto.getName().equals(newName)) {
                            num++;
                            newName = RubricListAction.STRING_COPY + num + RubricListAction.STRING_OF + name;
                            ready = false;
                            break;
                        }
                        ready = true;
                    }
                }
            }
            dto.setName(newName);
            //save it
            service.save(dto);
        }
        // If the source rubric is not found, nothing is copied and the list is shown again
        // unchanged.
        return list(mapping, form, request, response);
    }
    
    

}
