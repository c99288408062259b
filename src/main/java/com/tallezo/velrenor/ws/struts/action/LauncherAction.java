package com.tallezo.velrenor.ws.struts.action;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.utilities.web.UTF8Encoder;
import com.tallezo.velrenor.ws.inbound.element.InboundStatusElement;
import com.tallezo.velrenor.ws.inbound.response.InboundStatusResponse;
import com.tallezo.velrenor.ws.outbound.bean.AssignmentLauncherBean;
import com.tallezo.velrenor.ws.session.WsSession;
import com.tallezo.velrenor.ws.struts.actionform.LauncherActionForm;
import com.tallezo.velrenor.ws.util.WsUtils;
import com.thoughtworks.xstream.XStream;

import gateway.ClassConf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;


/**
 * ws/launcher.do, where an LMS opens a session for a user with a signed request (no wsActionID),
 * launches the user into an assignment (launchAssignment), or opens the number and units help of
 * a question in such a session (getNumberHelp, getUnitsHelp).
 */
public class LauncherAction extends DispatchAction {

	/** Opens the session; the reply holds its id, or an error status. */
	@Override
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (!connect(form, request, response)) {
			return null;
		}
		XStream xstream = new XStream();
		xstream.alias("Response", InboundStatusResponse.class);
		xstream.alias("status", InboundStatusElement.class);
		InboundStatusResponse statusResponse = new InboundStatusResponse();
		InboundStatusElement statusElement = new InboundStatusElement();
		statusResponse.setStatus(statusElement);
		statusElement.setSession(request.getSession().getId());
		response.setContentType("text/xml");
		xstream.toXML(statusResponse, response.getOutputStream());
		return null;
	}

	/** Opens the session and sends the user to the assignment. */
	public ActionForward launchAssignment(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (!connect(form, request, response)) {
			return null;
		}
		LauncherActionForm theForm = (LauncherActionForm) form;
		ClassConf cc = SystemConf.getClassConf(theForm.getClassId());
		AssignmentLauncherBean bean = new AssignmentLauncherBean();
		bean.setAssignmentId(theForm.getAssignmentId());
		bean.setClassId(theForm.getClassId());
		bean.setExternalData(theForm.getExternalData());
		request.getSession().setAttribute("wsAssignmentLauncherBean", bean);
		response.sendRedirect(request.getContextPath() + "/modules/test.Test?className="
				+ UTF8Encoder.escape(cc == null ? "" : cc.getClassName(), true) + "&testId=" + theForm.getAssignmentId());
		return null;
	}

	public ActionForward getNumberHelp(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return help("/modules/gateway.question.NumberHelp", form, request, response);
	}

	public ActionForward getUnitsHelp(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return help("/modules/gateway.question.UnitsHelp", form, request, response);
	}

	private ActionForward help(String module, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (WsSession.isSessionValid(request) || connect(form, request, response)) {
			request.getRequestDispatcher(module).forward(request, response);
		}
		return null;
	}

	/**
	 * Checks the signed request and opens the session; on failure the error is the reply.
	 */
	private boolean connect(ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		if (WsUtils.validRequest(form, request, response)) {
			return true;
		}
		if (!response.isCommitted() && request.getAttribute("errorMessage") != null) {
			response.setContentType("text/xml");
			WsUtils.reportError(response, (String) request.getAttribute("errorMessage"));
		}
		return false;
	}
}
