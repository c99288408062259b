/*
 * Handles an authenticated web-service call that reads a class-creation request as XML and replies
 * with the resulting class's id and name as XML. execute checks the session and parses the body,
 * then picks one of three helpers from the request ids: map an existing class, create a child
 * under a parent class, or create a new top-level class. Each helper either returns a ClassDTO or
 * throws an Exception carrying a localized message. The catch in execute turns that exception into
 * an error reply. The response is always written directly, so execute always returns null and
 * Struts forwards nowhere.
 */
package com.tallezo.velrenor.ws.struts.action;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.ws.inbound.element.CreateClassElement;
import com.tallezo.velrenor.ws.inbound.element.InboundStatusElement;
import com.tallezo.velrenor.ws.inbound.request.CreateClassRequest;
import com.tallezo.velrenor.ws.inbound.response.CreateClassResponse;
import com.tallezo.velrenor.ws.session.WsSession;
import com.tallezo.velrenor.ws.util.WsUtils;
import com.thoughtworks.xstream.XStream;

import gateway.ClassConf;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CreateClassAction extends Action {
    protected static final Log log = LogFactory.getLog(CreateClassAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The session is checked before the body is read, so an unauthenticated caller gets only
        // the authorization error and nothing is parsed or persisted.
        if (!WsSession.isSessionValid(request)) {
            WsUtils.reportAuthorizationError(response, "service.WS.CreateClassService");
            return null;
        }

        ClassDTO classDTO = null;
        HttpSession session = WsSession.getSession(request);
        CreateClassRequest createClassRequest = null;
        CreateClassResponse createClassResponse = new CreateClassResponse();
        CreateClassElement createClassElement = createClassResponse.getElement();

        // The content type must be set before anything is written to the output stream, including
        // the error replies below.
        response.setContentType("text/xml"); // Reply will be an XML stream
        try {
            XStream xstream = new XStream();
            // XStream's default security plus this wildcard limits deserialization to its
            // permitted defaults and the types under the ws.inbound package.
            XStream.setupDefaultSecurity(xstream);
            xstream.allowTypesByWildcard(new String[]{"com.tallezo.velrenor.ws.inbound.**"});
            // The alias has to be registered before fromXML, so that a root element named Request
            // maps to CreateClassRequest.
            xstream.alias("Request", CreateClassRequest.class);

            // parse the incoming request
            createClassRequest = (CreateClassRequest) xstream.fromXML(request.getInputStream());
            log.debug(String.format("Request received: %s", createClassRequest));
            WsUtils.checkRequest(createClassRequest);

            if (createClassRequest == null) {
                WsUtils.reportError(response, MessageUtils.getMessage("msg.WS.Exception.MissingClassInformation"));
                return null;
            }

            // The checks run in order, so a nonzero classId wins even when a parent is also given.
            // For example, classId=7 with parentClassId=3 maps class 7, and zero for both creates
            // a new top-level class.
            if (createClassRequest.getClassId() != 0) {
                classDTO = mapExistingClass(createClassRequest, session, response);
            } else if (createClassRequest.getParentClassId() != 0) {
                classDTO = createChildClass(createClassRequest, session, response);
            } else {
                classDTO = createNewClass(createClassRequest, session, response);
            }

            if (classDTO != null) {
                // The response aliases are registered only here because the response object is
                // serialized only on success; error paths go through WsUtils instead.
                xstream.alias("Response", CreateClassResponse.class);
                xstream.alias("element", CreateClassElement.class);
                xstream.alias("status", InboundStatusElement.class);

                createClassElement.setId(classDTO.getCid());
                createClassElement.setName(classDTO.getName());

                xstream.toXML(createClassResponse, response.getOutputStream());

            } else {
                WsUtils.reportError(response, MessageUtils.getMessage("msg.WS.Exception.CannotCreateVelreNorClass"));
                return null;
            }

            // The body has already been streamed, so there is no view to forward to.
            return null;

        } catch (Exception ex) {
            // This also catches the message-bearing exceptions thrown by the three helpers, so
            // their localized text reaches the caller through reportError.
            log.debug(String.format("Invalid request received: %s", ex.getMessage()));
            WsUtils.reportError(response, ex);
            return null;
        }
    }

    private ClassDTO createNewClass(CreateClassRequest createClassRequest, HttpSession session, HttpServletResponse response) throws Exception {
        ClassDTO classDTO = null;

        // A lookup by course name that finds an existing class rejects the request, so names act
        // as unique keys for new classes.
        ClassConf cc = SystemConf.getClassConf(createClassRequest.getCourseName());

        if (cc != null) {
            throw new Exception(MessageUtils.getMessage("msg.WS.Exception.ClassAlreadyExists", new Object[]{createClassRequest.getCourseName()}));
        }

        classDTO = new ClassDTO();
        classDTO.setCreationDate(new Date());
        classDTO.setCourseId(createClassRequest.getCourseId());
        classDTO.setName(createClassRequest.getCourseName());
        classDTO.setDescriptionUrl("");

        // the current user becomes the instructor
        UserDTO userDTO = Context.getContext(session).getUser();
        classDTO.setInstructor(userDTO);

        // default values
        classDTO.setFeatured(false);
        classDTO.setRegistrationLocked(true);
        classDTO.setAnonymousAccess(false);
        classDTO.setAllowDrop(false);
        classDTO.setVisible(true);
        classDTO.setDefaultRoleId(4L);

        try {
            // A save failure is rethrown with the course name and the save exception's
            // user-friendly text, so execute reports it through its catch block.
            SystemConf.persistClass(classDTO, true);
        } catch (ClassConf.AssignmentSaveException asx) {
            throw new Exception(MessageUtils.getMessage("msg.WS.Exception.CannotCreateNewClass", new Object[]{createClassRequest.getCourseName(), asx.getUserFriendlyMessage()}));
        }

        return classDTO;
    }

    private ClassDTO createChildClass(CreateClassRequest createClassRequest, HttpSession session, HttpServletResponse response) throws Exception {
        ClassDTO classDTO = null;

        // A duplicate name is rejected before the parent is looked up, so a request that fails
        // both checks reports the name clash.
        ClassConf cc = SystemConf.getClassConf(createClassRequest.getCourseName());

        if (cc != null) {
            throw new Exception(MessageUtils.getMessage("msg.WS.Exception.ClassAlreadyExists", new Object[]{createClassRequest.getCourseName()}));
        }

        classDTO = new ClassDTO();
        classDTO.setCreationDate(new Date());

        // The parent is looked up by id, and parentId is set only when that class exists;
        // otherwise creation is refused before anything is persisted.
        cc = SystemConf.getClassConf(createClassRequest.getParentClassId());

        if (cc != null) {
            classDTO.setParentId(createClassRequest.getParentClassId());
        } else {
            throw new Exception(MessageUtils.getMessage("msg.WS.Exception.ParentClassDoesNotExists"));
        }

        classDTO.setCourseId(createClassRequest.getCourseId());
        classDTO.setName(createClassRequest.getCourseName());
        classDTO.setDescriptionUrl("");

        // the current user becomes the instructor
        UserDTO userDTO = Context.getContext(session).getUser();
        classDTO.setInstructor(userDTO);

        // default values
        classDTO.setFeatured(false);
        classDTO.setRegistrationLocked(true);
        classDTO.setVisible(true);
        classDTO.setDefaultRoleId(4L);

        try {
            SystemConf.persistClass(classDTO, true);
        } catch (ClassConf.AssignmentSaveException asx) {
            throw new Exception(MessageUtils.getMessage("msg.WS.Exception.CannotCreateNewClass", new Object[]{createClassRequest.getCourseName(), asx.getUserFriendlyMessage()}));
        }

        return classDTO;
    }

    private ClassDTO mapExistingClass(CreateClassRequest createClassRequest, HttpSession session, HttpServletResponse response) throws Exception {
        ClassDTO classDTO = null;

        // An existing class is found by id. An unknown id raises an error instead of falling back
        // to creating a class.
        ClassConf cc = SystemConf.getClassConf(createClassRequest.getClassId());

        if (cc == null) {
            throw new Exception(MessageUtils.getMessage("msg.WS.Exception.ReferencedClassDoesNotExists"));
        } else {
            classDTO = cc.getClassDTO();
        }

        // Only courseId is overwritten and saved, and only when the request supplies one. Without
        // it, the stored class is returned unchanged and unsaved, and execute still replies with
        // its id and name.
        if (createClassRequest.getCourseId() != null) {
            classDTO.setCourseId(createClassRequest.getCourseId());
            try {
                SystemConf.persistClass(classDTO, true);
            } catch (ClassConf.AssignmentSaveException asx) {
                throw new Exception(MessageUtils.getMessage("msg.WS.Exception.CannotMapClass", new Object[]{createClassRequest.getCourseName(), asx.getUserFriendlyMessage()}));
            }
        }

        return classDTO;
    }
}
