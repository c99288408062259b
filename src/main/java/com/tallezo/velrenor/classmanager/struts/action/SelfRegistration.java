/*
 * Lets the session's user enroll themselves in classes that allow self-registration. Unspecified
 * runs list, which shows self-registerable classes matching the search string, minus any the user
 * already has a record in, and preselects the current class. Confirm gathers the chosen class ids
 * and loads those classes for a confirmation page; a single "classID" request parameter replaces
 * the form's selection. Save grants the configured default role in each selected class inside one
 * transaction, skipping classes that are missing, deleted or registration-locked.
 */
package com.tallezo.velrenor.classmanager.struts.action;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.IUserRolesInClassesServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.actionform.UserSearchActionForm;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class SelfRegistration extends DispatchAction
{

    public SelfRegistration() {
    }

    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        return list(mapping, form, request, response);
    }

    public ActionForward confirm(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        UserSearchActionForm actionForm = (UserSearchActionForm) form;
        String classId = request.getParameter("classID");
        // A non-blank classID replaces the form's selection with that single id; non-numeric text
        // makes Long.parseLong throw NumberFormatException.
        if(classId != null && classId.trim().length() > 0)
        {
            long items[] = {
                Long.parseLong(classId)
            };
            actionForm.setSelectedItems(items);
        }
        IClassesServiceProvider classService = ServiceFactory.classesService();
        List<ClassDTO> classDTOs = new LinkedList<ClassDTO>();
        if(actionForm.getSelectedItems() != null && actionForm.getSelectedItems().length > 0)
        {
            long selectedItems[];
            int length = (selectedItems = actionForm.getSelectedItems()).length;
            for(int i = 0; i < length; i++)
            {
                long id = selectedItems[i];
                try
                {
                    // A class whose lookup throws ServiceProviderException is left out, and the
                    // rest still go to the confirm page.
                    classDTOs.add(classService.findByID(id));
                }
                catch(ServiceProviderException e)
                {
                    continue;
                }
            }

            request.setAttribute("classDTOs", classDTOs);
            return mapping.findForward("confirm");
        } else
        {
            // With nothing selected, the user is sent back to the class list instead of the
            // confirm page.
            return list(mapping, form, request, response);
        }
    }

    public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        UserSearchActionForm actionForm = (UserSearchActionForm) form;
        HttpSession s = request.getSession();
        Context ctx = Context.getContext(s);
        long classId = ctx.getCid();
        // A current class id of -1 adds no preselection; any other id becomes the only selected
        // item.
        if(classId != -1L)
        {
            long items[] = {
                classId
            };
            actionForm.setSelectedItems(items);
        }
        List<ClassDTO> list = new LinkedList<ClassDTO>();
        try {
			// A failed lookup is printed and leaves the list empty, so the page still renders.
			list = ServiceFactory.classesService().findSelfRegister(actionForm.getSearchString());
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		List<UserRolesInClassesDTO> uricDTO = new LinkedList<UserRolesInClassesDTO>();
		try {
			uricDTO = ServiceFactory.userRolesInClassesService().findClassesForUser(ctx.getUser().getId());
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}

		for(UserRolesInClassesDTO u : uricDTO){
			// Classes the user already has a record in are taken off. Removal relies on ClassDTO's
			// equals matching the record's class and removes one occurrence per record.
			list.remove(u.getClassDTO());
		}
		PageModel pm = new PageModel(this);
		pm.setClassList(list);
		request.setAttribute("model", pm);
        return mapping.findForward("list");
    }


    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        UserSearchActionForm userForm = (UserSearchActionForm)form;
        if(userForm.getSelectedItems() != null && userForm.getSelectedItems().length > 0)
        {
            Context ctx = Context.getContext(request.getSession());
            IUserRolesInClassesServiceProvider uricService = ServiceFactory.userRolesInClassesService();
            IClassesServiceProvider classService = ServiceFactory.classesService();
            // Every grant uses the system-wide default role from configuration, not the class's
            // own default role.
            long roleId = VelreNorSystemConfiguration.getDEFAULT_ROLE().getId();
            long userId = ctx.getUser().getId();
            ServiceFactory.beginTransaction();
            try
            {
				long selectedItems[];
                int length = (selectedItems = userForm.getSelectedItems()).length;

                for(int i = 0; i < length; i++)
                {
                    long cid = selectedItems[i];
                    ClassDTO classDTO = classService.findByID(cid);
                    // Missing, deleted or registration-locked classes are skipped without notice;
                    // e.g. selecting ids 5 and 7 where 7 is locked enrolls the user only in 5.
                    if(classDTO == null || classDTO.isDeleted() || classDTO.isRegistrationLocked())
                    {
                        continue;
                    }
                    uricService.grantRole(roleId, userId, cid);
                }

                // One commit covers all grants, so an exception on any class rolls back those
                // already granted in this request.
                ServiceFactory.commitTransaction();
            } catch (Exception e) {
				ServiceFactory.rollbackTransaction();
				throw new RuntimeException(e);
			}
        }
        // Success is returned even when nothing was selected and no role was granted.
        return mapping.findForward("success");
    }
}
