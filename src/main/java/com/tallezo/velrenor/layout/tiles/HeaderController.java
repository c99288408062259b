package com.tallezo.velrenor.layout.tiles;

import com.tallezo.velrenor.application.Constants;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.session.SessionManager;
import com.tallezo.velrenor.ws.WSProperties;

import edu15.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

/**
 * Tiles controller that fills the header tile's attributes from the session Context and from
 * request attributes set by the action.
 */
public class HeaderController extends ControllerSupport{

	public void execute(ComponentContext componentContext, HttpServletRequest request, 
			HttpServletResponse response,ServletContext servletContext) throws Exception {

		// Null when no Context is stored. Every Context-based attribute below is then skipped, but
		// the request-based ones are still set.
		Context context= (Context) request.getSession().getAttribute("context");
		String serverUrl = GatewayService.getServerURL().toString();
		componentContext.putAttribute("serverUrl",serverUrl);
		componentContext.putAttribute("locale", Constants.getCrumbLocale());

		if(context!=null){
			// Get the user name from context if available.
			UserDTO user = context.getUser();
			componentContext.putAttribute("user",user.getCn());
			componentContext.putAttribute("anonymous",user.isAnonymous());

			if (VelreNorSystemConfiguration.getProperty("SHOW_STUDENT_ID").equalsIgnoreCase("true")){
				componentContext.putAttribute("studentId",context.getUser().getStudentID());
			}
		}

		//Put the class context in if available
		ClassDTO classDTO = (ClassDTO)request.getAttribute("classDTO");
		if (classDTO != null){
			componentContext.putAttribute("cid", classDTO.getCid());
			componentContext.putAttribute("name", classDTO.getName());
		}

		// Ensure that if the class context happens to be set up in the session, 
		// we display the appropriate values.
		if(context != null && context.getCid() != -1){
			// This runs after the request classDTO block, so a class held in the session overrides
			// its cid and name. A cid of -1 means no class.
			componentContext.putAttribute("cid",context.getCid());
			componentContext.putAttribute("name",context.getClassDTO().getName());
		}

		//Put the user context in if available
		UserDTO userDTO = (UserDTO)request.getAttribute("userDTO");
		// This is set after both class blocks, so a user's full name replaces any class name under
		// "name".
		if (userDTO != null){
			componentContext.putAttribute("uid", userDTO.getUid());
			componentContext.putAttribute("name", userDTO.getGivenName() + " " + userDTO.getSn());
		}

		if (context!=null && context.getModule().equals("gradebook")) {
			componentContext.putAttribute("gbk", "true");
		}
		
		// Put the current question in the header.
		Long qId;
		// The request attribute must be a Long or absent. Any other type throws
		// ClassCastException.
		if ( (qId = (Long) request.getAttribute("questionID")) != null) {
			componentContext.putAttribute("qid", qId);
		}
		
		// Choose the start page from the user's role in the integration session.
		if (WSProperties.inWSSession(request)) {//If in a special BB session i.e Tool provider.
			// Without a role or a Context, start_page and hideMyProfile stay unset here.
			RolePrivilegesDTO role = context != null ? context.getRole() : null; //Get the users role in BB if he has one.
			if (role!=null){
				String startPage = null;
				if(role.isStudentRole())
					startPage = "gbk_gradebook";
				else
					startPage="systemHomepage";
				componentContext.putAttribute("start_page",startPage);
				componentContext.putAttribute("hideMyProfile","true");
			}
		} else if (context !=null && SessionManager.isBBEnabled(request.getSession())){
			//If in a normal open or hosted BB session and it is enabled.
			RolePrivilegesDTO role = context.getRole();//get the users role in BB
			if(role!=null){
				String startPage = null;
				if(role.isStudentRole())
					startPage = "gbk_gradebook";
				else
					startPage = "systemHomepage";
				componentContext.putAttribute("start_page",startPage);
			}
		}
		else if (context != null && SessionManager.isVistaSession(request.getSession())) {
			RolePrivilegesDTO role = context.getRole(); //Get the users role from Vista if he has one
			if (role != null) {
				String startPage = null;
				if (role.isStudentRole()) {
					startPage = "gbk_gradebook";
				} else {
					startPage = "systemHomepage";
				}
				componentContext.putAttribute("start_page", startPage);
			}
		}
		// Blackboard and Vista sessions always hide the profile, overriding a value set by the
		// action. The converter start page applies only when none of the earlier cases matched,
		// and then it replaces any start_page set above.
		if (SessionManager.isBBSession(request)) {
			componentContext.putAttribute("blackboard",Properties.BB_ENABLED);
			componentContext.putAttribute("uppercase","true");
			componentContext.putAttribute("hideMyProfile","true");
		} else if(SessionManager.isVistaSession(request.getSession())){
			componentContext.putAttribute("hideMyProfile", "true");
		} else if (request.getAttribute("hideMyProfile")!=null) {
			//preserve value set by the action form.
			componentContext.putAttribute("hideMyProfile",request.getAttribute("hideMyProfile"));
		}else if( !SystemConf.isConvertedToDb()){
			componentContext.putAttribute("hideMyProfile","true");
			componentContext.putAttribute("start_page", "converter");
		}
	}
}
