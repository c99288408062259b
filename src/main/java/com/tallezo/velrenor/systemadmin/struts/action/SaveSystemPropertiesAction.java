/*
 * Shows and saves the system settings page for users who hold the view-system-settings privilege.
 * A request without dispatch=save fills a form from the system property service and forwards to
 * "edit". A save first checks that each listed whole-number field parses as an int. It then stores
 * the form through the service and reloads the running configuration with the service's result.
 * Every path past the privilege check ends at forward "edit", carrying a saved notice or errors.
 */
package com.tallezo.velrenor.systemadmin.struts.action;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.systemadmin.struts.actionform.SystemPropertiesActionForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * systemadmin/EditSystemProperties.do shows the settings page with the stored values;
 * systemadmin/SaveSystemProperties.do (the form checked by its validate()) stores them.
 */
public class SaveSystemPropertiesAction extends Action
{
  private static Log log = LogFactory.getLog(SaveSystemPropertiesAction.class);

  /**
   * Form property names, read by name through PropertyUtils; each must be a String property of the
   * form, since the value read is cast to String.
   */
  private static final String[] WHOLE_NUMBERS = { "mapleMaxRestarts", "mapleMaxServers", "mapleCPULimit", "mapleMinServers",
      "maplePlotHeight", "maplePlotWidth", "mapleRetryDelay", "mapleTimeLimit", "mapleSizeLimit", "maxUploadSize", "usageLogSleep",
      "maxUsers", "maplenetPort", "maplenetWorksheetPort" };

  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    if (Context.getContext(request).notAuthorized(SystemPrivilege.VIEW_SYSTEM_SETTINGS))
    {
      return mapping.findForward("authorizationError");
    }
    if (!"save".equals(request.getParameter("dispatch")))
    {
      // The freshly populated form is stored under the mapping's form attribute name, so the page
      // shows the stored values rather than anything the request carried.
      request.setAttribute(mapping.getAttribute(), ServiceFactory.systemPropertyService().populateActionForm());
      return mapping.findForward("edit");
    }
    ActionMessages messages = new ActionMessages();
    // the whole numbers that the configuration reads back with Integer.parseInt (the reload
    // itself for MAPLE_MAX_SERVERS, the service for USAGE_LOG_SLEEP): one that does not parse is
    // refused before anything is written
    for (String name : WHOLE_NUMBERS)
    {
      String value = (String) PropertyUtils.getSimpleProperty(form, name);
      try
      {
        // A null value is skipped, but an empty string fails parseInt and is reported. For
        // example, "12a" for maxUsers adds an error keyed "maxUsers" with the name and the bad
        // value as arguments.
        if (value != null)
        {
          Integer.parseInt(value);
        }
      }
      catch (NumberFormatException e)
      {
        messages.add(name, new ActionMessage("SystemPropertiesForm.number.invalid.msg", name, value));
      }
    }
    // One or more bad numbers send the page back before the service is called, so nothing is
    // stored.
    if (!messages.isEmpty())
    {
      saveErrors(request, messages);
      return mapping.findForward("edit");
    }
    try
    {
      // The store and the reload happen in one statement, so an exception from either step lands
      // in the catch below.
      VelreNorSystemConfiguration.reload(ServiceFactory.systemPropertyService().updateProperties((SystemPropertiesActionForm) form));
      messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("SystemPropertiesForm.saved.msg"));
      saveMessages(request, messages);
    }
    catch (Exception e)
    {
      log.error("Could not save the system properties", e);
      // String.valueOf turns a null exception message into the text "null" for the message
      // argument.
      messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("SystemPropertiesForm.save.error.msg", String.valueOf(e.getMessage())));
      saveErrors(request, messages);
    }
    return mapping.findForward("edit");
  }
}
