/*
 * Serves the user manager's searches through DispatchAction, which calls basic or advanced by the
 * request's dispatch value and otherwise calls unspecified. Each method checks the view-user
 * privilege, applies any page limit from the request and stores the search form for the page. The
 * search runs through the profile service, and toForms turns the users found into a sorted set of
 * UserActionForms. A failed search is logged and rethrown as an unchecked exception.
 */
package com.tallezo.velrenor.useradmin.struts.action;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.Constants;
import com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm;
import com.tallezo.velrenor.useradmin.struts.actionform.UserSearchActionForm;

import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * The user manager (useradmin/UserManager.do, dispatch parameter "dispatch"): a basic search of
 * the active users by the start of a name or login, and an advanced search by example. The users found go to the
 * request attribute "users" (sorted UserActionForms), the kind of search to "search_obj"; the
 * page is the forward "user.search".
 */
public class UserSearchAction extends DispatchAction
{
  protected static final Log log = LogFactory.getLog(UserSearchAction.class);

  public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    if (!mayView(request))
    {
      return mapping.findForward("authorizationError");
    }
    // Shows the search page preset to the basic search without running any query.
    setPageLimit(request, (UserSearchActionForm) form);
    request.setAttribute("search_obj", "basic");
    return mapping.findForward("user.search");
  }

  public ActionForward basic(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    if (!mayView(request))
    {
      return mapping.findForward("authorizationError");
    }
    UserSearchActionForm searchForm = (UserSearchActionForm) form;
    setPageLimit(request, searchForm);
    try
    {
      request.setAttribute("users", toForms(ServiceFactory.profileService().getUsersStartingWith(searchForm.getSearchString(), Boolean.TRUE)));
    }
    catch (Exception e)
    {
      log.error("User search failed", e);
      // Wrapped because the dispatch methods declare no checked exceptions; the page is not
      // reached on failure.
      throw new RuntimeException("User search failed", e);
    }
    request.setAttribute("search_obj", "basic");
    return mapping.findForward("user.search");
  }

  public ActionForward advanced(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    if (!mayView(request))
    {
      return mapping.findForward("authorizationError");
    }
    UserSearchActionForm searchForm = (UserSearchActionForm) form;
    setPageLimit(request, searchForm);
    // Only these five fields make up the example; the rest of the new UserDTO keeps its defaults,
    // and case matching and query mode go to the service separately.
    UserDTO example = new UserDTO();
    example.setUid(searchForm.getUid());
    example.setGivenName(searchForm.getGivenName());
    example.setSn(searchForm.getSn());
    example.setEmail(searchForm.getEmail());
    example.setStudentID(searchForm.getStudentID());
    try
    {
      request.setAttribute("users", toForms(ServiceFactory.profileService().getUsersByExample(example, searchForm.isMatchCase(), searchForm.getQueryMode())));
    }
    catch (Exception e)
    {
      log.error("User search failed", e);
      throw new RuntimeException("User search failed", e);
    }
    request.setAttribute("search_obj", "advanced");
    return mapping.findForward("user.search");
  }

  /** The page limit from the request parameter pageLimit, when it is a number. */
  protected void setPageLimit(HttpServletRequest request, UserSearchActionForm form)
  {
    String limit = request.getParameter("pageLimit");
    // Only an optional minus sign and digits are accepted after trimming: " 20 " gives 20, while
    // "abc" or an empty value leaves the form's limit as it was. Digits beyond the int range pass
    // the pattern but make parseInt throw NumberFormatException.
    if (limit != null && limit.trim().matches("-?[0-9]+"))
    {
      form.setPageLimit(Integer.parseInt(limit.trim()));
    }
    // The form is stored for the page even when no limit was given.
    request.setAttribute(Constants.REQUEST_KEY_USERSEARCHFORM, form);
  }

  public static TreeSet<UserActionForm> toForms(List<UserDTO> users) throws Exception
  {
    // The TreeSet orders and deduplicates through UserActionForm.compareTo. Two users collapse
    // into one entry only when surname, given name, middle initial and login match ignoring case
    // and their ids are equal.
    TreeSet<UserActionForm> forms = new TreeSet<UserActionForm>();
    if (users != null)
    {
      for (UserDTO user : users)
      {
        UserActionForm userForm = new UserActionForm();
        // Copies each property with a matching name from the DTO onto the new form.
        BeanUtils.copyProperties(userForm, user);
        forms.add(userForm);
      }
    }
    return forms;
  }

  private static boolean mayView(HttpServletRequest request)
  {
    Context ctx = Context.getContext(request);
    // A request without a context is refused rather than failing.
    return ctx != null && ctx.isAuthorized(SystemPrivilege.VIEW_USER);
  }
}
