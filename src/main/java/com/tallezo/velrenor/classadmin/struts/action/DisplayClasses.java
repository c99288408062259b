package com.tallezo.velrenor.classadmin.struts.action;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.actionform.UserSearchActionForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The classes of the class menu; the mapping's parameter says which list. "search"
 * (classadmin/DisplayClasses.do, VIEW_CLASS) finds the undeleted classes whose name holds the
 * search string, an empty one finding them all; "delete" (ChooseDelete.do, DELETE_CLASS) finds
 * them the same way and marks the selected classes (selectedItems) deleted; "restore"
 * (ChooseRestore.do, EDIT_CLASS) lists the deleted classes and clears the mark of those selected.
 * The flag is saved with the class as SaveClass saves it; a deleted class is no longer the session's
 * current class. The classes go to the request attribute "classes", the kind of list to "list";
 * the page is the forward "list".
 */
public class DisplayClasses extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    String list = mapping.getParameter();
    SystemPrivilege privilege = "delete".equals(list) ? SystemPrivilege.DELETE_CLASS
        : "restore".equals(list) ? SystemPrivilege.EDIT_CLASS : SystemPrivilege.VIEW_CLASS;
    Context ctx = Context.getContext(request);
    if (ctx.notAuthorized(privilege))
    {
      return mapping.findForward("authorizationError");
    }
    UserSearchActionForm searchForm = (UserSearchActionForm) form;
    IClassesServiceProvider service = ServiceFactory.classesService();
    long[] selected = searchForm.getSelectedItems();
    if (!"search".equals(list) && selected != null && selected.length > 0)
    {
      for (long cid : selected)
      {
        ClassDTO classDTO = service.findByID(cid);
        classDTO.setDeleted("delete".equals(list));
        SystemConf.persistClass(classDTO, false);
        if (classDTO.isDeleted() && cid == ctx.getCid())
        {
          ctx.setCid(-1);
        }
      }
      ActionMessages messages = new ActionMessages();
      messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("classadmin." + list + "d.msg", Integer.valueOf(selected.length)));
      saveMessages(request, messages);
    }
    if ("restore".equals(list))
    {
      request.setAttribute("classes", service.findDeleted());
    }
    else if (searchForm.getSearchString() != null)
    {
      Map<String, Object> exact = new HashMap<String, Object>();
      exact.put("deleted", Boolean.FALSE);
      Map<String, String> anywhere = new HashMap<String, String>();
      anywhere.put("name", searchForm.getSearchString().trim().toLowerCase());
      request.setAttribute("classes", service.classSearch(exact, anywhere, null, -1, new ArrayList<Long>()));
    }
    request.setAttribute("list", list);
    return mapping.findForward("list");
  }
}
