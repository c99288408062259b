/*
 * Gathers static helpers for the web-service layer. One group checks requests by timestamp age and
 * by a signature built as Base64 of MD5 over a value plus the shared WS password, sent either as a
 * field or as a signed URL query. Another writes XStream status replies, with code 1 for errors
 * and 100 for empty results. Others set up launcher and question-engine sessions, pick which
 * stored score to export, mail failure notices, and push finished grades outward. checkRequest and
 * pushGrade read the current request from UTF8Filter.accessDetails(), so they must run on the
 * thread serving that request.
 */
package com.tallezo.velrenor.ws.util;

import blackboard.plugin.Gradebook;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.bbvista.VistaGradebook;
import com.tallezo.velrenor.mail.mailsender.IMailSender;
import com.tallezo.velrenor.mail.mailsender.MailSenderFactory;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.systemproperty.SystemConstants;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.session.SessionManager;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;
import com.tallezo.velrenor.ws.WSProperties;
import com.tallezo.velrenor.ws.base.request.Request;
import com.tallezo.velrenor.ws.exception.WsException;
import com.tallezo.velrenor.ws.inbound.element.InboundStatusElement;
import com.tallezo.velrenor.ws.inbound.request.ConnectRequest;
import com.tallezo.velrenor.ws.inbound.response.InboundStatusResponse;
import com.tallezo.velrenor.ws.outbound.bean.AssignmentLauncherBean;
import com.tallezo.velrenor.ws.outbound.factory.OutboundServiceFactory;
import com.tallezo.velrenor.ws.session.WsSession;
import com.tallezo.velrenor.ws.struts.actionform.LauncherActionForm;
import com.thoughtworks.xstream.XStream;

import edu15.Properties;

import gateway.Assignment;
import gateway.ClassConf;
import gateway.Student;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.action.ActionForm;

import server.Base64;

public class WsUtils {
    /**
     * This is the class id used when wsClassId is absent or cannot be parsed as an int.
     */
    private final static int DEFAULT_CLASS_ID = 1;
    public final static String WS_QUESTION_ENGINE = "wsQuestionEngine";
	public final static String WS_QUESTION_MODE = "wsQuestionMode";
	private final static String WS_CLASS_ID = "wsClassId";
	public final static String WS_QUESTION = "wsQuestion";
	//parameter values for "wsQuestionMode"
	public final static int WS_MODE_DESIGN = 0;
	public final static int WS_MODE_PREVIEW = 1;
	public final static int WS_MODE_TEST = 2;
	public final static int WS_MODE_PREGRADE = 3;
	public final static int WS_MODE_POST_TEST = 4;
	
    /**
     * The age is checked in both directions and truncated to whole seconds. For example, with now
     * at 10,000,000 ms and a timestamp of 9,000,000, the age is 1000 s, and 1999 ms would count as
     * 1 s.
     */
    public static void checkRequest(Request request) throws WsException {
        //check timestamp
        long currentTime = System.currentTimeMillis();
        HttpServletRequest httpRequest = UTF8Filter.accessDetails().getRequest();
        if (Math.abs(currentTime - request.getTimestamp().longValue()) / 1000 > WSProperties.WS_REQUEST_TIMEOUT)
            throw new WsException(MessageUtils.getMessage("msg.WS.Exception.RequestHasExpired"));
        
        String signature = "";

		// For POST requests, or when URL signing is off, the expected signature is computed from
		// the timestamp text alone and must match the request's signature field exactly.
		if ("POST".equals(httpRequest.getMethod()) || !Properties.WS_SIGN_URL) {
		    //check md5 response
		    signature = getSignature(request.getTimestamp().toString());
		    if (!signature.equals(request.getSignature()))
		        throw new WsException(MessageUtils.getMessage("msg.WS.Exception.InvalidRequest"));
		}else{
			// signature passed through GET
			String md5Signature = getSignature(request.getTimestamp().toString());
			try {
				// Sign the URL
				UrlSigner signer = new UrlSigner(md5Signature);
				URL inUrl = new URL(httpRequest.getRequestURL().toString());
				String query = httpRequest.getQueryString();
				// The signer is fed the path and the query cut before the last "&signature=", and
				// a trailing "&" is added to its result. The incoming path, a "?", and the full
				// query must equal that string. A query that is null or has no "&signature="
				// throws inside the try and is reported as an invalid request.
				String localUrl = signer.signRequest(inUrl.getPath(), query.substring(0, query.lastIndexOf("&signature=")))  + "&";
				if ((inUrl.getPath() + "?" + query).equals(localUrl) == false) {
			        throw new WsException(MessageUtils.getMessage("msg.WS.Exception.InvalidRequest"));
				}
			} catch (Exception e) {
		        throw new WsException(MessageUtils.getMessage("msg.WS.Exception.InvalidRequest"));
			}
		}
    }

    /**
     * The service key is first resolved to a display name, which is then inserted into the
     * unauthorized-access message.
     */
    public static void reportAuthorizationError(HttpServletResponse response, String serviceKey) throws IOException {
        reportError(response, MessageUtils.getMessage("msg.WS.Exception.UnauthorizedAccess", new Object[]{MessageUtils.getMessage(serviceKey)}));
    }

    /**
     * Status code 1 marks an error. The XML goes straight to the output stream, and this method
     * sets no content type.
     */
    public static void reportError(HttpServletResponse response, String message) throws IOException {
        XStream xstream = new XStream();
        
		xstream.alias("Response", InboundStatusResponse.class);
		xstream.alias("status", InboundStatusElement.class);
		InboundStatusResponse statusResponse = new InboundStatusResponse();
		InboundStatusElement statusElement = new InboundStatusElement();
		statusResponse.setStatus(statusElement);
		statusElement.setCode(1);
		statusElement.setMessage(message);
		xstream.toXML(statusResponse, response.getOutputStream());
    }
    
    public static void reportError(HttpServletResponse response, Exception ex) throws IOException {
    	reportError(response, ex.getMessage());
    }
    
    /**
     * Status code 100 with no message tells the client that the query matched nothing.
     */
    public static void reportEmpty(HttpServletResponse response) throws IOException {
        XStream xstream = new XStream();
        
		xstream.alias("Response", InboundStatusResponse.class);
		xstream.alias("status", InboundStatusElement.class);
		InboundStatusResponse statusResponse = new InboundStatusResponse();
		InboundStatusElement statusElement = new InboundStatusElement();
		statusResponse.setStatus(statusElement);
		statusElement.setCode(100);
		xstream.toXML(statusResponse, response.getOutputStream());
    }
    
    /**
     * The launcher bean is removed from the session whether or not it matches, so it can be taken
     * only once. A missing session, a missing bean or different ids all yield a new empty bean
     * rather than null.
     */
    public static AssignmentLauncherBean getAndDropAssignmentLauncherBean(HttpServletRequest request, long classId, long assignmentId) {
        HttpSession session = WsSession.getSession(request);
        
        AssignmentLauncherBean bean = null;
        if (session != null) {
            bean = (AssignmentLauncherBean)session.getAttribute("wsAssignmentLauncherBean");
            session.removeAttribute("wsAssignmentLauncherBean");
        }
        
        if (bean != null && assignmentId == bean.getAssignmentId().longValue() && classId == bean.getClassId().longValue()) {
            //the session was valid and the passed in ids were consistent
            return bean;
        } else {
            return new AssignmentLauncherBean();
        }
    }
    
    /**
     * Each character is one of the 26 lowercase letters drawn from SecureRandom, so nextInt
     * returning 2 appends 'c'. A length of 0 returns an empty string.
     */
    public static String makeRandomString(int length){
    	StringBuffer sb = new StringBuffer(length);
    	Random rand = new SecureRandom();
    	for(int i=0;i<length;i++){
    		sb.append((char)('a'+rand.nextInt(26)));
    	}
    	return sb.toString();
	}

    /**
     * The password is appended after the value, and the combined text is hashed. getSignature(5L)
     * returns the same result as getSignature("5").
     */
    public static String getSignature(String value) throws WsException {
        StringBuffer sb = new StringBuffer(value);
        sb.append(Properties.WS_PASSWORD);
        return encode(sb.toString());
    }

    public static String getSignature(Long value) throws WsException {
        StringBuffer sb = new StringBuffer(value.toString());
        sb.append(Properties.WS_PASSWORD);
        return encode(sb.toString());
    }
    
    /**
     * The text is hashed as ISO-8859-1 bytes and the digest is Base64-encoded. A missing charset
     * or missing MD5 support becomes a WsException with a localized message.
     */
    private static String encode(String s) throws WsException {
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");  
            // Digest computation    
            byte[] md5sum = md.digest(s.getBytes("ISO-8859-1"));
            String b64string = Base64.encode(md5sum);
            
            return b64string;
        }catch(UnsupportedEncodingException e1){
            throw new WsException(MessageUtils.getMessage("msg.WS.Exception.JVMDoesNotSupportEncoding"));
        }catch(NoSuchAlgorithmException e2){
            throw new WsException(MessageUtils.getMessage("msg.WS.Exception.JVMDoesNotSupportMD5"));
        }
    }

    /**
     * The result starts as the active record's own score and is replaced by the stored best or
     * average when the configured export type asks for it. Any other export type keeps the active
     * score. Service failures are rethrown unchecked.
     */
    public static Double getScore(ClassConf classConf, Student student, Student.TestRecord active){
        Assignment asgn = active.getAssignment();
        Double score = active.getGrade().score();
        
	    try{
		    if (Properties.GRADE_EXPORT_TYPE == SystemConstants.GradeExport.BEST){
		    	score = ServiceFactory.testRecordService().getBestScore(classConf.getClassDTO().getCid(), student.getId(), asgn.getAssignmentContentId());
		    }else if (Properties.GRADE_EXPORT_TYPE == SystemConstants.GradeExport.AVERAGE){
		    	score = ServiceFactory.testRecordService().getAverageScore(classConf.getClassDTO().getCid(), student.getId(), asgn.getAssignmentContentId());
		    }
	    }catch(Exception e){
	    	throw new RuntimeException(e);
	    }

	    return score;
    }
    
    /**
     * Works like the Student overload, with the student id taken from a UserDTO instead.
     */
    public static Double getScore(ClassConf classConf, UserDTO student, Student.TestRecord active){
        Assignment asgn = active.getAssignment();
        Double score = active.getGrade().score();
        
	    try{
		    if (Properties.GRADE_EXPORT_TYPE == SystemConstants.GradeExport.BEST){
		    	score = ServiceFactory.testRecordService().getBestScore(classConf.getClassDTO().getCid(), student.getId(), asgn.getAssignmentContentId());
		    }else if (Properties.GRADE_EXPORT_TYPE == SystemConstants.GradeExport.AVERAGE){
		    	score = ServiceFactory.testRecordService().getAverageScore(classConf.getClassDTO().getCid(), student.getId(), asgn.getAssignmentContentId());
		    }
	    }catch(Exception e){
	    	throw new RuntimeException(e);
	    }

	    return score;
    }

	/**
	 * If sessionExists throws, an error XML is written and false is returned without setting
	 * errorMessage. A plain false sets an unauthorized errorMessage unless one is already present,
	 * so an earlier message is kept.
	 */
	public static boolean validRequest(ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException{
		boolean sessionExists = false;
		try {
			sessionExists = WsUtils.sessionExists(form, request);
		} catch (Exception e) {
			WsUtils.reportError(response, e.getMessage());
			return sessionExists;
		}
		if(!sessionExists && request.getAttribute("errorMessage") == null){
			request.setAttribute("errorMessage",MessageUtils.getMessage("msg.WS.Exception.UnauthorizedAccess", new Object[]{MessageUtils.getMessage("service.WS.LauncherService")}));
		}
		if(sessionExists){
			String wsQuestionEngine = request.getParameter(WsUtils.WS_QUESTION_ENGINE);
			if(wsQuestionEngine != null && "true".equals(wsQuestionEngine)){
				request.getSession().setAttribute(WS_QUESTION_ENGINE, true);
			}
		}
		return sessionExists;
	}
	
	/**
	 * Form properties are copied onto the ConnectRequest by matching property names, and the
	 * timestamp and signature are then checked before any session is created. A validation failure
	 * throws instead of returning false.
	 */
	public static boolean sessionExists(ActionForm form, HttpServletRequest request) throws Exception{
		LauncherActionForm theForm = (LauncherActionForm) form;
		ConnectRequest connectRequest = new ConnectRequest();
		
		//copy all the properties of the LauncherActionForm to the ConnectRequest
		BeanUtils.copyProperties(connectRequest, theForm);
		
		checkRequest(connectRequest);
		HttpSession session = WsSession.createSession(request,connectRequest);
		if(session != null){
			return true;
		}
		return false;
	}
	
	public static HttpSession getQuestionEngineSession(HttpServletRequest request){
		HttpSession session = WsSession.getSession(request);
		if(session == null) {
			session = request.getSession(true);
			UserDTO userDTO = new UserDTO();
			String fake = WsUtils.makeRandomString(8); // make random data
			userDTO.setUid(fake);
			userDTO.setUserPassword(fake);
			userDTO.setGivenName(fake);
			userDTO.setSn(fake);
			userDTO.setCn(fake);
			userDTO.setStudentID(fake);
			userDTO.setEmail(fake+"@"+fake+".com");
			userDTO.setValidated(true);
        	userDTO.setSystemRoleId(2L);

        	//setup fake context for the ta
			Context taContext = new Context(userDTO, request);
			//get class id value if any from the user and set it into context for question engine
			String classIdString = request.getParameter(WS_CLASS_ID);
	    	int classId = DEFAULT_CLASS_ID;
	    	// For example, "12" selects class 12, while "x" or an empty parameter leaves class 1.
	    	if (classIdString != null && !"".equals(classIdString))
	    		try{
	    			classId = Integer.parseInt(classIdString);
	    		}catch(NumberFormatException e){
	    			classId = DEFAULT_CLASS_ID;
	    		}
	        taContext.setCid(classId);
	        Context.setContext(session, taContext);
	        //set the student into session
	        session.setAttribute("student", new Student(userDTO, taContext.getClassConf()));
		}
		// The WS_SESSION flag and the optional engine and mode settings are applied to existing
		// sessions as well as new ones.
		session.setAttribute("WS_SESSION", true);
		String wsQuestionEngine = request.getParameter(WS_QUESTION_ENGINE);
		if(wsQuestionEngine != null && "true".equals(wsQuestionEngine)){
			session.setAttribute(WS_QUESTION_ENGINE, true);
		}
		String wsQuestionMode = request.getParameter(WS_QUESTION_MODE);
		// A numeric mode is stored as given with no range check, so "3" stores 3. Known words map
		// to constants, and any other word selects test mode.
		if(wsQuestionMode != null){
			int wsQuestionModeValue = -1;
			try{
				wsQuestionModeValue = Integer.parseInt(wsQuestionMode);
			}catch(NumberFormatException e){
				if(wsQuestionMode.equals("design"))
					wsQuestionModeValue = WS_MODE_DESIGN;
				else if(wsQuestionMode.equals("preview"))
					wsQuestionModeValue = WS_MODE_PREVIEW;
				else if(wsQuestionMode.equals("review"))
					wsQuestionModeValue = WS_MODE_POST_TEST;
				else if(wsQuestionMode.equals("sample"))
					wsQuestionModeValue = WS_MODE_PREGRADE;
				else
					wsQuestionModeValue = WS_MODE_TEST;
			}
			session.setAttribute(WS_QUESTION_MODE, wsQuestionModeValue);
		}
		return session;
	}
	
	/**
	 * A missing or empty wsClassId counts as valid. Long.decode also accepts hex, so "0x1F" looks
	 * up class 31. A missing class, a deleted class or a parse failure sets errorMessage and
	 * returns false.
	 */
	public static boolean validateClassId(HttpServletRequest request){
		String classIdString = request.getParameter(WS_CLASS_ID);
		if(classIdString != null && !"".equals(classIdString)){
			Long classId = -1L;
			try{
				classId = Long.decode(classIdString);
				ClassDTO dto = ServiceFactory.classesService().findByID(classId);
				if(dto != null && !dto.isDeleted()){
					return true;
				}else{
					request.setAttribute("errorMessage",MessageUtils.getMessage("WS.ClassNotAccessible"));
					return false;
				}
			}catch(Exception e){
				request.setAttribute("errorMessage",MessageUtils.getMessage("WS.ClassNotAccessible"));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Recipients are built as the instructor's email followed by ";" and WS_EMAILS. Without an
	 * instructor email, WS_EMAILS is used alone, or the CC list if WS_EMAILS is empty. Mail is
	 * sent only when the resulting address text is not empty.
	 */
	public static void notifyAdmin(String message, ClassConf classConf){
		if(WSProperties.emailAllowed()){
			try{
				IMailSender mailSender = MailSenderFactory.sender();
				mailSender.setTextMessage(message);
				mailSender.setSubject(Properties.SYSTEM_TITLE+" "+MessageUtils.getMessage("WS.FailureNotification.Header"));
				
				//get the email address of the instructor
				UserDTO instructor = ServiceFactory.profileService().findProfileById(classConf.getInstructorId());
				String toEmail = instructor.getEmail();
				//if the instructor has an email, send to it followed by the configured 'to' list, else
				//send to the configured 'to' list, falling back to the 'cc' list when that is empty
				if(toEmail != null && !"".equals(toEmail)){
					toEmail += ";" + Properties.WS_EMAILS;
				}else{
					if(!"".equals(Properties.WS_EMAILS)){
						toEmail = Properties.WS_EMAILS;
					}else{ // everything is empty
						toEmail = Properties.WS_EMAILS_CC;	
					}
					
				}
				if(!"".equals(toEmail)){
					mailSender.setToAddress(toEmail);
					mailSender.setCcAddress(Properties.WS_EMAILS_CC);
					mailSender.setBccAddress(Properties.WS_EMAILS_BCC);
					mailSender.send();
				}
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * Only records that are fully graded and no longer active are pushed. The three targets are
	 * checked independently, and a failure in the outbound push is printed without stopping the
	 * step after it.
	 */
	public static void pushGrade(ClassConf classConf, Student student, Student.TestRecord testRecord) {
		if (testRecord.isFullyGraded() && !testRecord.isActive()) {
            //see if we need to update blackboard
            if (UTF8Filter.accessDetails().isExternalSession(WSProperties.wsServerType.BLACKBOARD)) {
                Gradebook.add(classConf, student, testRecord);
            }
            
            //see if we need to push the score out via WS system.
            if (WSProperties.pushGradeAllowed()) {
                try {
                	OutboundServiceFactory.service().pushGrade(classConf, student, testRecord);
                }catch(Exception e){
                	e.printStackTrace();
                }
            }
            
            //see if we need to update webct
            if(UTF8Filter.accessDetails().isExternalSession(WSProperties.wsServerType.WEBCT)){
            	// The grade type is read from the existing session, and getSession(false) does not
            	// create a new one.
            	String gradeType = SessionManager.getVistaGradeType(UTF8Filter.accessDetails().getRequest().getSession(false));
            	VistaGradebook.add(classConf, testRecord, gradeType);
            }
        }
	}
}
