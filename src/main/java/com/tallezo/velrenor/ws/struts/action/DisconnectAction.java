/*
 * Handles a web-service logout: it parses an XML disconnect request, logs out the caller's HTTP
 * session if there is one, and always replies with an XML status element. The status carries the
 * logged-out session id on success, code 100 with an empty session id when there is no session, or
 * code 1 with the exception message when parsing or request checking fails.
 */
package com.tallezo.velrenor.ws.struts.action;

import com.tallezo.velrenor.session.ActiveSessions;
import com.tallezo.velrenor.ws.inbound.element.InboundStatusElement;
import com.tallezo.velrenor.ws.inbound.request.DisconnectRequest;
import com.tallezo.velrenor.ws.inbound.response.InboundStatusResponse;
import com.tallezo.velrenor.ws.session.WsSession;
import com.tallezo.velrenor.ws.util.WsUtils;
import com.thoughtworks.xstream.XStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DisconnectAction extends Action {
    protected static final Log log = LogFactory.getLog(DisconnectAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        response.setContentType("text/xml"); // Reply will be an XML stream
        // Every alias is registered up front because the reply is serialized on every path,
        // including after a parse failure.
        XStream xstream = new XStream();
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[]{"com.tallezo.velrenor.ws.inbound.**"});
        xstream.alias("Request", DisconnectRequest.class);
        xstream.alias("Response", InboundStatusResponse.class);
        xstream.alias("status", InboundStatusElement.class);

        DisconnectRequest disconnectRequest = null;
        InboundStatusResponse statusResponse = new InboundStatusResponse();
        InboundStatusElement statusElement = new InboundStatusElement();
        // The status element is attached before the try, so the success, no-session and error
        // branches all fill the same object that is serialized at the end.
        statusResponse.setStatus(statusElement);

        try {
            // parse the incoming request
            disconnectRequest = (DisconnectRequest) xstream.fromXML(request.getInputStream());
            log.debug(String.format("Request received: %s", disconnectRequest));
            WsUtils.checkRequest(disconnectRequest);

            // The request is valid, so disconnect/logout the user
            HttpSession session = WsSession.getSession(request);
            if (session != null) {
                // return the id of the session that was logged out
                statusElement.setSession(session.getId());
                ActiveSessions.logoutUser(session);
            } else {
                statusElement.setSession("");
                statusElement.setCode(100); // invalid session
            }

        } catch (Exception ex) {
            log.debug(String.format("Invalid request received: %s", ex.getMessage()));
            // Code 1 covers any parse or checkRequest failure, and the exception message is passed
            // to the caller.
            statusElement.setCode(1);
            statusElement.setMessage(ex.getMessage());
        }

        // This call sits outside the try, so a failure while writing the reply propagates out of
        // execute instead of being turned into a status code.
        xstream.toXML(statusResponse, response.getOutputStream());
        return null;
    }
}
