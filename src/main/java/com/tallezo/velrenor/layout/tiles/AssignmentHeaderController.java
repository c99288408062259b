/*
 * Fills the page header tile with the server URL, locale, user, class or person context, start
 * page and flags that hide the profile link or switch the header's styling. The session Context
 * may be missing, so each part that needs it is guarded. Later writes to the same attribute
 * override earlier ones: a selected person's name replaces the class name, and the final
 * session-type checks can replace hideMyProfile and start_page set before them.
 */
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

public class AssignmentHeaderController extends ControllerSupport
{
	@Override
	public void execute( ComponentContext componentContext,
		HttpServletRequest request, HttpServletResponse response,
		ServletContext servletContext ) throws Exception
	{

		// The Context is read straight from the "context" session attribute and may be null, for
		// example before login.
		Context context = (Context)request.getSession( ).getAttribute( "context" );

		String serverUrl = GatewayService.getServerURL( ).toString( );
		componentContext.putAttribute( "serverUrl", serverUrl );
		componentContext.putAttribute( "locale", Constants.getCrumbLocale( ) );

		if( context != null )
		{
			UserDTO user = context.getUser( );
			componentContext.putAttribute( "user", user.getCn( ) );
			componentContext.putAttribute( "anonymous", user.isAnonymous( ) );

			// The student id is shown only when the SHOW_STUDENT_ID property equals "true",
			// ignoring case.
			if( VelreNorSystemConfiguration.getProperty( "SHOW_STUDENT_ID" )
				.equalsIgnoreCase( "true" ) )
			{
				componentContext
					.putAttribute( "studentId", context.getUser( ).getStudentID( ) );
			}
		}

		/*
		 * this attribute may be set to force-set a new context. e.g. when
		 * moving from one class to another
		 */
		ClassDTO classDTO = (ClassDTO)request.getAttribute( "classDTO" );
		// A classDTO on the request wins; the Context's class is used only without one and only
		// when its cid is not -1.
		if( classDTO != null )
		{
			componentContext.putAttribute( "cid", classDTO.getCid( ) );
			componentContext.putAttribute( "name", classDTO.getName( ) );
		}

		/* otherwise, use the current context */
		if( classDTO == null && context != null && context.getCid( ) != -1 )
		{
			componentContext.putAttribute( "cid", context.getCid( ) );
			componentContext.putAttribute( "name", context.getClassDTO( )
				.getName( ) );
		}

		/* now determine if the current page has secondary context */
		UserDTO userDTO = (UserDTO)request.getAttribute( "userDTO" );
		// When a person is in context, their given name and surname overwrite any class name put
		// under "name" above.
		if( userDTO != null )
		{
			componentContext.putAttribute( "uid", userDTO.getUid( ) );
			componentContext.putAttribute( "name", userDTO.getGivenName( ) + " "
				+ userDTO.getSn( ) );
		}

		// if gradebook, put a flag in context
		if( context != null && context.getModule( ).equals( "gradebook" ) )
		{
			componentContext.putAttribute( "gbk", "true" );
		}

		// question ID
		Long qId;
		if( ( qId = (Long)request.getAttribute( "questionID" ) ) != null )
		{
			componentContext.putAttribute( "qid", qId );
		}

		// Only the first matching session type applies. Students start at gbk_gradebook and other
		// roles at systemHomepage, and only the web service branch also hides the profile link.
		if( context != null && WSProperties.inWSSession( request ) )
		{
			RolePrivilegesDTO role = context.getRole( );
			if( role != null )
			{
				String startPage = null;
				if( role.isStudentRole( ) )
				{
					startPage = "gbk_gradebook";
				}
				else
				{
					startPage = "systemHomepage";
				}
				componentContext.putAttribute( "start_page", startPage );
				componentContext.putAttribute( "hideMyProfile", "true" );
			}
		}
		else if( context != null
			&& SessionManager.isBBEnabled( request.getSession( ) ) )
		{
			RolePrivilegesDTO role = context.getRole( );
			if( role != null )
			{
				String startPage = null;
				if( role.isStudentRole( ) )
				{
					startPage = "gbk_gradebook";
				}
				else
				{
					startPage = "systemHomepage";
				}
				componentContext.putAttribute( "start_page", startPage );
			}
		}
		else if( context != null && SessionManager.isVistaSession( request.getSession( ) ) )
		{
			RolePrivilegesDTO role = context.getRole( );
			if( role != null )
			{
				String startPage = null;
				if( role.isStudentRole( ) )
				{
					startPage = "gbk_gradebook";
				}
				else
				{
					startPage = "systemHomepage";
				}
				componentContext.putAttribute( "start_page", startPage );
			}
		}

		// A missing snapshot_edit flag is treated as false.
		Boolean editSnapshot = (Boolean)request.getSession( )
			.getAttribute( "snapshot_edit" );
		if( editSnapshot == null )
		{
			editSnapshot = false;
		}

		// The profile link is hidden while the assignment editor crumb is active or a snapshot is
		// being edited.
		boolean disabled = "assignment_editor".equals( request
			.getAttribute( "crumbkey" ) ) || editSnapshot;
		// hide the 'my account' when editing an assessment
		if( disabled )
		{
			componentContext.putAttribute( "hideMyProfile", "true" );

		}
		// The Blackboard check comes first and also sets the uppercase flag. A hideMyProfile
		// request attribute is copied only outside Blackboard and Vista sessions and can replace
		// the "true" set above.
		if( SessionManager.isBBSession( request ) )
		{
			componentContext.putAttribute( "blackboard", Properties.BB_ENABLED );
			// for BB we need to set a flag so the UI will follow the BB
			// conventions
			componentContext.putAttribute( "uppercase", "true" );
			// force the hiding of my profiles just in case it wasn't set above
			componentContext.putAttribute( "hideMyProfile", "true" );
		}
		else if( SessionManager.isVistaSession( request.getSession( ) ) )
		{
			// force the hiding of my profiles
			componentContext.putAttribute( "hideMyProfile", "true" );
		}
		else if( request.getAttribute( "hideMyProfile" ) != null )
		{
			componentContext.putAttribute( "hideMyProfile",
				request.getAttribute( "hideMyProfile" ) );
		}
		else
		{
			// Until conversion to the database has run, the profile link is hidden and start_page
			// is set to converter, replacing any start page set above.
			if( !SystemConf.isConvertedToDb( ) )
			{
				// don't show the my profile tab until the converter has run
				componentContext.putAttribute( "hideMyProfile", "true" );
				componentContext.putAttribute( "start_page", "converter" );
			}
		}
	}
}
