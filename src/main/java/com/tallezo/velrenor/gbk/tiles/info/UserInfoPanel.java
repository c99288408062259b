/*
 * Builds the user summary panel for the gradebook by resolving which user is being viewed and
 * counting their assignments in the current class. execute first finds the search form and the
 * selected user, then fills one ClauseBean with the class's gradebook-mode assignment ids, all
 * external assignment ids and the user's uid. It changes only the bean's activity between service
 * calls to get the completed, active, reviewed and passed counts. The counts and a forceGrade flag
 * go into the tile context, and any failure is reported as a Struts error message on the request
 * and logged.
 */
package com.tallezo.velrenor.gbk.tiles.info;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.gbk.Constants;
import com.tallezo.velrenor.gbk.clause.ClauseBean;
import com.tallezo.velrenor.gbk.persistence.service.IGbkServiceProvider;
import com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm;
import com.tallezo.velrenor.gbk.view.infoPanel.UserInfo;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.ExternalAssignmentDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.ActiveSessions;
import com.tallezo.velrenor.session.Context;

import gateway.Assignment;
import gateway.ClassConf;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

/**
 * Gradebook tile that collects the summary information (completed, active,
 * reviewed and passed assignment counts) for a selected user.
 */
public class UserInfoPanel extends ControllerSupport
{

	protected static Log log = LogFactory.getLog( UserInfoPanel.class );

	public void execute( ComponentContext componentContext,
		HttpServletRequest request, HttpServletResponse response,
		ServletContext servletContext ) throws Exception
	{
		//The view is required to know how to query the data set by the form action from previous
		//actions that may have executed.
		ViewSearchForm searchForm = (ViewSearchForm)request.getSession(
			).getAttribute( "viewSearchForm" );
		// With no search form in the session, a fresh form filled with defaults from the request
		// drives the clause.
		if( searchForm == null )
		{
			searchForm = new ViewSearchForm();
			searchForm.setDefault(request);
		}

		ClauseBean clauseBean = ClauseBean.buildClauseBean( searchForm );
		Context cxt = Context.getContext( request.getSession( false ) );

		ClassDTO classDTO = cxt.getClassDTO();
		ClassConf cc = SystemConf.getClassConf( classDTO );

		UserDTO userDTO = cxt.getUser();
		// A user placed on the tile context wins over one placed on the request; the profile
		// lookups below run only when both are absent.
		UserDTO user = (UserDTO)(componentContext.getAttribute("selectedUser") != null ? componentContext.getAttribute("selectedUser") : request.getAttribute("selectedUser"));
		// Lookup order is the uid parameter, then the numeric id parameter, then the form's
		// userId, then the form's uid, and each later step runs only while the user is still null.
		if( user == null )
		{
			String u = null;
			try
			{
				IProfileServiceProvider profiles = ServiceFactory.profileService();
				String uid = request.getParameter( "uid" );
				if( uid != null )
				{
					u = uid;
					user = ServiceFactory.profileService().findProfileByUid( uid );
				}
				else
				{
					try
					{
						// A missing or non-numeric id makes Long.valueOf throw
						// NumberFormatException, which is swallowed so the form-based lookups
						// still run.
						Long id = Long.valueOf(request.getParameter("id"));
						// u only records what was looked up so the error log below can name it.
						u = id + "";
						user = ServiceFactory.profileService().findProfileById( id );
					}
					catch( NumberFormatException e2 )
					{
						//ignore.
					}
				}
				if( user == null )
				{
					user = profiles.findProfileByUid( searchForm.getUserId() );
				}
				if( user == null )
				{
					user = profiles.findProfileByUid( searchForm.getUid() );
				}
				// Stores the result, even when it is null, so other parts of the same request can
				// read the selected user.
				request.setAttribute("selectedUser",user);
			}
			catch( Exception e )
			{
				// A failed lookup does not stop the method: the error message is queued and
				// processing goes on with whatever user was found.
				ActionMessages msgs = new ActionMessages();
				msgs.add("org.apache.struts.action.ERROR", new ActionMessage("gbk.error.process.msg"));
				request.setAttribute("org.apache.struts.action.ERROR", msgs);
				String msg = String.format("An error fetching user %s (classid:%d)",
					u, cxt.getCid());
				log.error(msg, e );
			}
		}
		UserInfo userInfo = new UserInfo();
		try
		{
			//copy properties from the UserDTO to the UserInfo DTO
			BeanUtils.copyProperties(userInfo, user);
			IGbkServiceProvider gbk = ServiceFactory.gbkService();
			ServiceFactory.externalTestRecordService();

			//Fetch the internal assignment information for "completed" based on gradebook mode.
			List<Assignment> assignments = cc.getAssignments();
			List<Long> asgnList = new ArrayList<Long>();
			// Null entries and assignments whose mode is not in GRADEBOOK_MODE_LIST are skipped,
			// so only gradebook-mode ids reach the clause.
			for( Assignment asgn : assignments )
			{
				if( asgn != null && Constants.GRADEBOOK_MODE_LIST.contains( asgn.getMode( ) ) )
				{
					asgnList.add(asgn.getAssignmentDTO().getId() );
				}
			}

			//Fetch the external assignment information for "completed" based on gradebook mode.
			List<ExternalAssignmentDTO> externalDTOList = ServiceFactory.externalAssignmentService()
				.findByClass( classDTO.getCid() );
			
			List<Long> externalList = new ArrayList<Long>();

			// External assignments are not filtered by mode; every one in the class is counted.
			for( ExternalAssignmentDTO dto : externalDTOList )
			{

				externalList.add( dto.getId() );
			}

			// The same ClauseBean is reused for every count below, so its activity must be set
			// before each call.
			clauseBean.setAssignmentids( asgnList.toArray( new Long[0] ) );
			clauseBean.setExternalIds( externalList.toArray( new Long[0] ) );
			clauseBean.setUid( userInfo.getUid() );

			clauseBean.setActivity( ClauseBean.INACTIVE );
			// Completed is the sum of two INACTIVE counts that differ only in the last flag, for
			// example 3 plus 2 gives 5.
			int completed = gbk.getStudentAssignmentCount(clauseBean,null,false);
			completed += gbk.getStudentAssignmentCount(clauseBean,null,true);
			userInfo.setCompleted(completed);

			clauseBean.setActivity( ClauseBean.ACTIVE );
			userInfo.setActive(gbk.getStudentAssignmentCount(clauseBean,null,false));

			clauseBean.setActivity( ClauseBean.REVIEW );
			userInfo.setReviewed(gbk.getStudentAssignmentCount(clauseBean,null,false));

			// The activity is reset to INACTIVE because REVIEW was the last value set; passed is
			// then two counts with the pass argument set to true, summed like completed.
			clauseBean.setActivity(ClauseBean.INACTIVE);
			int passed = gbk.getStudentAssignmentCount( clauseBean, true, false );
			passed += gbk.getStudentAssignmentCount( clauseBean, true, true );
			userInfo.setPassed(passed);

			componentContext.putAttribute("userInfo", userInfo);

			//optimization, we don't care if the forced grade is
			// true if the user is active
			boolean forceGrade =
					cxt.getCurrentRole().isForceGradeGradebook( );

			// The selected user counts as active only when it is not the logged-in user and has a
			// live session. If the role forces grading and such a user is viewed, forceGrade ends
			// up false.
			boolean isActive = !userDTO.equals(user)
							&& ActiveSessions.isActive(user.getId());

			forceGrade = forceGrade && !isActive;
			componentContext.putAttribute("forceGrade", forceGrade);
		}
		catch( Exception e )
		{
			// Same error handling as the user lookup; the uid in the log comes from whatever was
			// copied into userInfo.
			ActionMessages msgs = new ActionMessages();
			msgs.add("org.apache.struts.action.ERROR", new ActionMessage("gbk.error.process.msg"));
			request.setAttribute("org.apache.struts.action.ERROR", msgs);
			String msg = String.format("An error fetching user data (userid:%s, classid:%d)",
				userInfo.getUid(), cxt.getCid());
			log.error(msg, e );
		}
	}
}
