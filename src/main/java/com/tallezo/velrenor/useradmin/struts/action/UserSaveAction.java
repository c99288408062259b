/*
 * Checks and saves the user form from the add, edit and own-profile pages. Shared checks run
 * first: the email and matching passwords. An id of 0 then takes the create path, guarded by the
 * create-user privilege; any other id loads the stored profile, copies the form's fields onto it
 * and updates it. Errors return to the add or edit input through error(), and notices accumulate
 * through saveMessage(). After saving one's own profile, the session user is replaced, and a
 * redirect pending in the session is followed instead of the "success" forward.
 */
package com.tallezo.velrenor.useradmin.struts.action;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.ProfilePrivilege;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.session.auth.utilities.password.PasswordUtilsFactory;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;

import java.util.Collections;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Saves the user form (UserEditForm) of the add-user, edit-user and my-profile pages
 * (useradmin/UserSave.do, EditMyProfileSave.do, SimpleEditMyProfileSave.do). A form without id
 * creates the profile and mails the new user its login; otherwise the profile is updated. Saving
 * one's own profile validates it, and then goes where the request processor was heading before
 * it asked for the profile (session redirectURI and clsId).
 */
public class UserSaveAction extends Action
{
  private static Log log = LogFactory.getLog(UserSaveAction.class);

  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    UserEditActionForm userForm = (UserEditActionForm) form;
    Context ctx = Context.getContext(request);
    // An id of 0 means no profile exists yet; the input forward is chosen once, so every early
    // error returns to the page the form came from.
    boolean add = userForm.getId() == 0;
    ActionForward input = mapping.findForward(add ? "useradmin.add" : "useradmin.edit");

    if (!validEmail(userForm.getEmail()))
    {
      return error(request, input, new ActionMessage("UserEditForm.email.invalid.msg", userForm.getEmail()));
    }
    // Null passwords count as "", so an empty password and a missing confirmation match. On edit,
    // an empty password leaves the stored one unchanged.
    String password = userForm.getUserPassword() == null ? "" : userForm.getUserPassword();
    if (!password.equals(userForm.getUserPasswordConfirm() == null ? "" : userForm.getUserPasswordConfirm()))
    {
      return error(request, input, new ActionMessage("UserEditForm.password.mismatch.msg"));
    }
    IProfileServiceProvider service = ServiceFactory.profileService();
    if (add)
    {
      // The create privilege is checked only after the email and password checks, so a form error
      // can be shown before the authorization page.
      if (ctx.notAuthorized(SystemPrivilege.CREATE_USER))
      {
        return mapping.findForward("authorizationError");
      }
      if (userForm.getUid() == null || userForm.getUid().trim().length() == 0)
      {
        return error(request, input, new ActionMessage("UserEditForm.uid.required.msg"));
      }
      if (password.length() == 0)
      {
        return error(request, input, new ActionMessage("UserEditForm.password.required.msg"));
      }
      // The login is trimmed and the display name filled in on the form itself, so both the
      // existence check and createProfiles see the trimmed login.
      userForm.setUid(userForm.getUid().trim());
      userForm.setCn(displayName(userForm));
      if (service.isProfileExist(userForm.getUid()))
      {
        return error(request, input, new ActionMessage("UserEditForm.uid.exists.msg", userForm.getUid()));
      }
      try
      {
        service.createProfiles(Collections.singleton(userForm), true);
      }
      catch (Exception e)
      {
        log.error("Could not create the profile " + userForm.getUid(), e);
        // The code treats a form whose id is still 0 as not created and returns to the input; a
        // nonzero id is taken to mean the profile was stored and only the mail failed.
        if (userForm.getId() == 0)
        {
          return error(request, input, new ActionMessage("UserEditForm.save.error.msg", String.valueOf(e.getMessage())));
        }
        // created; only the mail failed
        saveMessage(request, new ActionMessage("UserEditForm.mail.error.msg", userForm.getEmail()));
      }
      // Also reached after a mail failure, so the saved notice appears next to the mail error in
      // that case.
      saveMessage(request, new ActionMessage("UserEditForm.saved.msg", userForm.getUid()));
      return mapping.findForward("success");
    }

    UserDTO user = service.findProfileById(userForm.getId());
    if (user == null)
    {
      return error(request, input, new ActionMessage("invalid.lookup.msg"));
    }
    boolean own = ctx.getUser().getId() == user.getId();
    boolean mayEditAll = ctx.isAuthorized(SystemPrivilege.EDIT_USER);
    // Holders of EDIT_USER may edit any profile; anyone else may edit only their own, and only
    // with EDIT_PROFILE or while it is not yet validated. For example, a new user without
    // EDIT_PROFILE can save an unvalidated profile once; that save validates it, so a second
    // attempt is refused.
    if (!mayEditAll && !(own && (ctx.isAuthorized(ProfilePrivilege.EDIT_PROFILE) || !user.isValidated())))
    {
      return mapping.findForward("authorizationError");
    }
    user.setGivenName(userForm.getGivenName());
    user.setMi(userForm.getMi());
    user.setSn(userForm.getSn());
    user.setCn(displayName(userForm));
    user.setEmail(userForm.getEmail());
    user.setStudentID(userForm.getStudentID());
    // Login and system role change only for editors of all users; a blank login or a role id of 0
    // or less keeps the stored value.
    if (mayEditAll)
    {
      if (userForm.getUid() != null && userForm.getUid().trim().length() > 0)
      {
        user.setUid(userForm.getUid().trim());
      }
      if (userForm.getSystemRoleId() > 0)
      {
        user.setSystemRoleId(userForm.getSystemRoleId());
      }
    }
    if (userForm.getUserPassword() != null && userForm.getUserPassword().length() > 0)
    {
      // Only a non-empty password replaces the stored one, and it is encrypted before being set on
      // the profile.
      user.setUserPassword(PasswordUtilsFactory.password().encryptPassword(userForm.getUserPassword()));
    }
    if (own)
    {
      // Saving one's own profile marks it validated, which ends the access granted above to
      // unvalidated profiles.
      user.setValidated(true);
    }
    service.updateProfile(user);
    saveMessage(request, new ActionMessage("UserEditForm.saved.msg", user.getUid()));

    if (own)
    {
      // The session's user is swapped for the updated profile, so later requests in this session
      // see the new values.
      ctx.setUser(user);
      HttpSession session = request.getSession();
      Object redirect = session.getAttribute("redirectURI");
      Object classId = session.getAttribute("clsId");
      // Both attributes are removed before the check, so a pending redirect is followed at most
      // once.
      session.removeAttribute("redirectURI");
      session.removeAttribute("clsId");
      if (redirect != null)
      {
        // With a class id, the redirect goes to that class's homepage; otherwise it goes to the
        // main homepage. Returning null tells Struts the response is already complete.
        String target = classId != null ? "/modules/ClassHomepage.do?cid=" + classId : "/Homepage.do";
        response.sendRedirect(request.getContextPath() + target);
        return null;
      }
    }
    return mapping.findForward("success");
  }

  /** The form's display name, or else the given name and the surname. */
  private static String displayName(UserEditActionForm userForm)
  {
    // For example, a blank cn with given name "Ann" and surname "Lee" gives "Ann Lee"; a non-blank
    // cn is kept untrimmed.
    return userForm.getCn() == null || userForm.getCn().trim().length() == 0 ? userForm.getGivenName() + " " + userForm.getSn() : userForm.getCn();
  }

  /**
   * Null or blank is invalid; otherwise the trimmed address must pass strict InternetAddress
   * parsing and the text must also contain '@'.
   */
  private static boolean validEmail(String email)
  {
    if (email == null || email.trim().length() == 0)
    {
      return false;
    }
    try
    {
      new InternetAddress(email.trim(), true);
      return email.contains("@");
    }
    catch (AddressException e)
    {
      return false;
    }
  }

  private ActionForward error(HttpServletRequest request, ActionForward input, ActionMessage message)
  {
    // A fresh message set is built each time, so only this one error is shown.
    ActionMessages errors = new ActionMessages();
    errors.add(ActionMessages.GLOBAL_MESSAGE, message);
    saveErrors(request, errors);
    return input;
  }

  private void saveMessage(HttpServletRequest request, ActionMessage message)
  {
    // getMessages returns the messages already saved in the request, so repeated calls add to
    // them; this is how the mail error and the saved notice appear together.
    ActionMessages messages = getMessages(request);
    messages.add(ActionMessages.GLOBAL_MESSAGE, message);
    saveMessages(request, messages);
  }
}
