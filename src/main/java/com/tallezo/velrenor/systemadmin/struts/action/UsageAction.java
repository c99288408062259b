package com.tallezo.velrenor.systemadmin.struts.action;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.usage.IUsageServiceProvider;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * systemadmin/Usage.do: the usage logged from the day "start" to the day "end" (yyyy-MM-dd, today
 * when left out), both included. The request gets the days ("start", "end"), the entries that
 * count anything ("usage"), the most users logged in at once ("maxCount") and the first entry
 * logged ("oldest"); forward "usage".
 */
public class UsageAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    if (Context.getContext(request).notAuthorized(SystemPrivilege.VIEW_USAGE))
    {
      return mapping.findForward("authorizationError");
    }
    SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    day.setLenient(false);
    String start = day(request, "start", day);
    String end = day(request, "end", day);
    IUsageServiceProvider service = ServiceFactory.usageService();
    request.setAttribute("oldest", service.findOldestEntry());

    ActionMessages errors = new ActionMessages();
    try
    {
      Date from = day.parse(start);
      Calendar to = Calendar.getInstance();
      to.setTime(day.parse(end));
      to.add(Calendar.DATE, 1);
      if (!from.before(to.getTime()))
      {
        errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("usage.range.invalid", start, end));
      }
      else
      {
        request.setAttribute("usage", service.findByDateRange(from, new Date(to.getTimeInMillis() - 1), false));
        request.setAttribute("maxCount", service.findMaxCountByDateRange(from, to.getTime()));
      }
    }
    catch (ParseException e)
    {
      errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("usage.date.invalid"));
    }
    saveErrors(request, errors);
    return mapping.findForward("usage");
  }

  /** The day given in this parameter, or today; put back in the request under the same name. */
  private static String day(HttpServletRequest request, String name, SimpleDateFormat day)
  {
    String value = request.getParameter(name);
    value = value == null || value.trim().length() == 0 ? day.format(new Date()) : value.trim();
    request.setAttribute(name, value);
    return value;
  }
}
