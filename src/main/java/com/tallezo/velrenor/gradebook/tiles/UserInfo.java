/*
 * Lists the completed and active assignments of one user in the current class for a gradebook
 * tile. The user comes from the request, the class from the session Context. The role's
 * force-grade setting and whether that user has a live session are published as separate tile
 * attributes.
 */
package com.tallezo.velrenor.gradebook.tiles;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.assignment.IAssignmentServiceProvider;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.ActiveSessions;
import com.tallezo.velrenor.session.Context;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

public class UserInfo extends ControllerSupport
{ 
	public void execute( ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext ) throws Exception
			{
				IAssignmentServiceProvider assignmentService = ServiceFactory.assignmentService();

				Context cxt = Context.getContext( request.getSession( false ) );

				ClassDTO classDTO = cxt.getClassDTO();
				UserDTO userDTO = cxt.getUser();
				
				// Requires a UserDTO under the "user" request attribute; both service calls below
				// use its id.
				UserDTO user = (UserDTO)request.getAttribute( "user" );
				List<AssignmentDTO> completedAsgns = assignmentService.getCompletedAssignmentsForUserinClass(user.getId(), classDTO.getCid());
				List<AssignmentDTO> activeAsgns = assignmentService.getActiveAssignmentsForUserinClass(user.getId(), classDTO.getCid());
				
				// The two lists are passed through as the service returns them, with no filtering
				// here.
				tileContext.putAttribute("completedAsgns", completedAsgns);
				tileContext.putAttribute("activeAsgns", activeAsgns);
				
				boolean forceGrade =
						cxt.getCurrentRole().isForceGradeGradebook( );
				
				// forceGrade is published as the role sets it; it is not combined with isActive
				// here.
				tileContext.putAttribute("forceGrade", forceGrade);
				
				// the selected user counts as active only when it is someone else with a live session
				boolean isActive = !userDTO.equals(user)
								&& ActiveSessions.isActive(user.getId());
				
				tileContext.putAttribute("isActive", isActive);
			}
}
