/*
 * execute runs initialize first, then builds a fresh roster service provider from the form's
 * options, lets initServiceProvider set it up, then either validates and calls finish or applies.
 * The two requests share only the session attribute holding the checked bean, so the second step
 * acts on the result the user confirmed and never reads the file again. Any exception in either
 * step is logged and shown on the upload page.
 */
package com.tallezo.velrenor.rosteradmin.struts.action;

import com.tallezo.velrenor.ldap.TaLdapManager;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roster.AbstractVelreNorRosterServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.VelreNorLdapRosterServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.VelreNorRosterServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.rosteradmin.struts.actionform.RosterUploadActionForm;
import com.tallezo.velrenor.session.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVStrategy;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Roster upload in two steps. The first parses and checks the uploaded CSV file through the
 * roster service and shows the result (forward "confirm", session rosterValidationBean); the
 * second (confirmed) applies that result (forward "success"): deletes or saves its profiles, or
 * what the subclass's apply does. Without a file the upload page is shown (forward "upload").
 * Subclasses check the user's rights (initialize), set up the service and look over the result
 * (finish).
 */
public abstract class ParseAction extends Action
{
  private static Log log = LogFactory.getLog(ParseAction.class);

  /**
   * Session key of the bean between the two steps, and request key of the applied bean on the
   * success page.
   */
  public static final String SESSION_VALIDATION_BEAN = "rosterValidationBean";

  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    RosterUploadActionForm actionForm = (RosterUploadActionForm) form;
    ActionMessages errors = new ActionMessages();
    // A non-null forward from the subclass ends the request before any roster work.
    ActionForward forward = initialize(actionForm, request, errors, mapping);
    if (forward != null)
    {
      return forward;
    }
    Context ctx = Context.getContext(request);
    try
    {
      if (actionForm.isConfirmed())
      {
        RosterValidationBean bean = (RosterValidationBean) request.getSession().getAttribute(SESSION_VALIDATION_BEAN);
        if (bean == null)
        {
          // No bean in the session, for instance after a confirm was already applied, sends the
          // user back to upload.
          return mapping.findForward("upload");
        }
        // This provider gets no file; apply works from the bean alone.
        IRosterServiceProvider provider = createServiceProvider(actionForm);
        initServiceProvider(ctx, provider);
        apply(ctx, provider, bean);
        request.getSession().removeAttribute(SESSION_VALIDATION_BEAN);
        // Removed from the session so a second confirm finds nothing to apply, and put on the
        // request for the success page.
        request.setAttribute(SESSION_VALIDATION_BEAN, bean);
        return mapping.findForward("success");
      }

      // A missing or zero-byte file just shows the upload page again, without an error message.
      if (actionForm.getRosterFile() == null || actionForm.getRosterFile().getFileSize() == 0)
      {
        return mapping.findForward("upload");
      }
      IRosterServiceProvider provider = createServiceProvider(actionForm);
      provider.setRosterFile(actionForm.getRosterFile());
      initServiceProvider(ctx, provider);
      AbstractVelreNorRosterServiceProvider.VALIDATE_HEADER_CODES header = provider.validateHeader();
      if (header != AbstractVelreNorRosterServiceProvider.VALIDATE_HEADER_CODES.NO_ERRORS)
      {
        // The message key is built from the code's name in lower case: a code named
        // MISSING_COLUMNS would give roster.header.missing_columns.msg.
        errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("roster.header." + header.name().toLowerCase() + ".msg"));
        saveErrors(request, errors);
        return mapping.findForward("upload");
      }
      RosterValidationBean bean = provider.validate(isForDelete());
      // The flags follow isForDelete: a delete run allows deleting profiles and class entries
      // only, any other run allows only creating and updating.
      bean.setDelete(isForDelete());
      bean.setAllowDelete(isForDelete());
      bean.setAllowClassDelete(isForDelete());
      bean.setAllowCreate(!isForDelete());
      bean.setAllowUpdate(!isForDelete());
      bean.setNotifyUsers(actionForm.isNotifyUsers());
      finish(bean, request);
      request.getSession().setAttribute(SESSION_VALIDATION_BEAN, bean);
      return mapping.findForward("confirm");
    }
    catch (Exception e)
    {
      log.error("Roster upload failed", e);
      errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("roster.error.msg", String.valueOf(e.getMessage())));
      saveErrors(request, errors);
      return mapping.findForward("upload");
    }
  }

  private IRosterServiceProvider createServiceProvider(RosterUploadActionForm actionForm)
  {
    // The LDAP-backed provider is used whenever LDAP is enabled, otherwise the plain one; each
    // step builds its own.
    IRosterServiceProvider provider = TaLdapManager.isEnabled() ? new VelreNorLdapRosterServiceProvider() : new VelreNorRosterServiceProvider();
    provider.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
    provider.setGenerateUniqueIds(actionForm.isGenerateUniqueIds());
    provider.setGeneratePasswords(actionForm.isGeneratePasswords());
    return provider;
  }

  /** A forward to go to instead (for example when the user may not upload), or null to go on. */
  protected ActionForward initialize(RosterUploadActionForm actionForm, HttpServletRequest request, ActionMessages actionMessages, ActionMapping mapping)
  {
    return null;
  }

  protected void initServiceProvider(Context ctx, IRosterServiceProvider rosterServiceProvider) throws ServiceProviderException
  {
  }

  protected void finish(RosterValidationBean validationBean, HttpServletRequest request) throws ServiceProviderException
  {
  }

  /** Applies the checked roster: deletes its profiles, or saves them. */
  protected void apply(Context ctx, IRosterServiceProvider provider, RosterValidationBean bean) throws ServiceProviderException
  {
    if (isForDelete())
    {
      provider.delete(bean);
    }
    else
    {
      provider.save(bean);
    }
  }

  /**
   * Sets the run's kind for validate, the bean flags and apply; returning true makes the upload a
   * delete run.
   */
  public boolean isForDelete()
  {
    return false;
  }
}
