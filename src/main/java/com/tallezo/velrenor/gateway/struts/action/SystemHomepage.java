package com.tallezo.velrenor.gateway.struts.action;

import com.tallezo.velrenor.application.Constants;
import com.tallezo.velrenor.session.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * goes to the system homepage (/Homepage.do), which belongs to no class: the session's current
 * class is cleared, so the header and the menus are the system's again.
 */
public class SystemHomepage extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Context ctx = Context.getContext(request);
		if (ctx != null && ctx.getCid() != -1) {
			ctx.setCid(-1);
		}
		return mapping.findForward(Constants.SYSTEM_HOMEPAGE);
	}
}
