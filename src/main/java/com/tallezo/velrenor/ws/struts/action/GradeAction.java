/*
 * Answers a grade export web-service call with an XML gradebook for one class. Once the session is
 * checked, the request body is parsed with an XStream instance limited to listed types, and its
 * timestamp and signature are checked through WsUtils.checkRequest. Each requested assignment then
 * gets its own test record filter, and one of three score queries runs, chosen by the request's
 * score type. Each assignment that has records becomes an element with one subelement per record.
 * The response is written straight to the servlet output, so execute always returns a null
 * forward.
 */
package com.tallezo.velrenor.ws.struts.action;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.systemproperty.SystemConstants;
import com.tallezo.velrenor.persistence.utils.TestRecordFilter;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.misc.IdStringScoreDateDataDTO;
import com.tallezo.velrenor.utilities.users.AnyAttributeStartsWithUserFilter;
import com.tallezo.velrenor.ws.inbound.element.InboundStatusElement;
import com.tallezo.velrenor.ws.inbound.request.GradeRequest;
import com.tallezo.velrenor.ws.inbound.response.GradeResponse;
import com.tallezo.velrenor.ws.outbound.element.GradeBookElement;
import com.tallezo.velrenor.ws.outbound.element.GradeElement;
import com.tallezo.velrenor.ws.session.WsSession;
import com.tallezo.velrenor.ws.util.WsUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import gateway.Assignment;
import gateway.ClassConf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GradeAction extends Action {
	protected static final Log log = LogFactory.getLog(GradeAction.class);
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// An invalid session gets an unauthorized status XML naming the grade service, and nothing
    	// else runs.
    	if(!WsSession.isSessionValid(request)){
    		WsUtils.reportAuthorizationError(response,"service.WS.GradeService");
    		return null;
    	}
    	GradeRequest gradeRequest = null;

    	List <IdStringScoreDateDataDTO> testRecordList;
    	List <Assignment> assignmentList;
    	GradeResponse gradeResponse = new GradeResponse();
    	
    	// The content type is set before any branch writes, so error and empty replies are also
    	// marked as XML.
    	response.setContentType("text/xml");
		try {
			XStream xstream = new XStream();
			// NONE first clears every allowed type, so the grants that follow are the only types
			// the parser will build from the body.
			xstream.addPermission(NoTypePermission.NONE);
			xstream.addPermission(NullPermission.NULL);
			xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xstream.allowTypes(new Class[] { GradeRequest.class, String.class, Long.class, Date.class });
			xstream.allowTypeHierarchy(Collection.class);
			xstream.allowTypesByWildcard(new String[] { "com.tallezo.velrenor.ws.**" });
	        // The aliases map the root element "Request" to GradeRequest and each "id" element to
	        // Long, which is how assignment ids in the request list arrive as Long values.
	        xstream.alias("Request", GradeRequest.class);
	        xstream.alias("id", Long.class);
        	gradeRequest = (GradeRequest) xstream.fromXML(request.getInputStream());
        	log.debug(String.format("Request received: %s", gradeRequest));
        	// A stale timestamp or a signature mismatch throws WsException here, and the catch
        	// below turns it into an error status reply.
        	WsUtils.checkRequest(gradeRequest);
        	
        	// An unknown class id leaves the response list empty, so the caller gets the empty
        	// status (code 100) rather than an error.
        	ClassConf classConf = SystemConf.getClassConf(gradeRequest.getClassId());
        	
        	testRecordList = new ArrayList <IdStringScoreDateDataDTO>();
        	assignmentList = new ArrayList <Assignment> ();
        	if(classConf != null){
        		assignmentList = getRequestedAssignments(classConf, gradeRequest);
        		//iterate over all assignments
        		for(Assignment assignment : assignmentList){
                	// A new filter is built for each assignment because criteria are added to a
                	// filter, and reusing one would mix several assignments into the same query.
                	TestRecordFilter filter = new TestRecordFilter();
                	filter.add(TestRecordFilter.ActivityState.INACTIVE);
                	addClassFilter(gradeRequest, filter);
                	addAssignmentFilter(assignment, filter);
                	addUserFilter(gradeRequest, filter);
                	addDateFilter(gradeRequest, filter);
                	
                	// The score type is compared with enum ordinals. Any value that is neither the
                	// BEST nor the AVERAGE ordinal, such as 7, falls through to last scores.
                	if(gradeRequest.getScoreType() == SystemConstants.GradeExport.BEST.ordinal()){
                		testRecordList = ServiceFactory.testRecordService().getBestScores(filter);
                	}else if(gradeRequest.getScoreType() == SystemConstants.GradeExport.AVERAGE.ordinal()){
                		testRecordList = ServiceFactory.testRecordService().getAverageScores(filter);
                	}else{
                		testRecordList = ServiceFactory.testRecordService().getLastScores(filter);
                	}
                	
                	// Assignments with no matching records are left out entirely instead of
                	// appearing as empty elements.
                	if(!testRecordList.isEmpty()){
    	            	GradeBookElement element = getElementFromTestRecord(classConf, assignment);
    					gradeResponse.addElement(element);
    					for(IdStringScoreDateDataDTO record : testRecordList){
    						element.addElement(getSubelementFromTestRecord(classConf, record));
    					}
                	}
    			}
        	}
        	
			// The output aliases are registered only here, because the same XStream instance was
			// used to parse the request.
			if (!gradeResponse.getList().isEmpty()){
				xstream.alias("Response", GradeResponse.class);
				xstream.alias("element", GradeBookElement.class);
				xstream.alias("subelement", GradeElement.class);
				xstream.alias("status", InboundStatusElement.class);
				xstream.toXML(gradeResponse, response.getOutputStream());
			} else {
				WsUtils.reportEmpty(response);
			}
		} catch (Exception ex) {
			// Any failure, whether in parsing, validation or queries, is reported as a code-1
			// status carrying the exception message.
			log.debug(String.format("Invalid request received: %s", ex.getMessage()));
			WsUtils.reportError(response, ex);
		}
        return null;
    }

	/**
	 * A zero or negative bound means that side is open. For example, start 0 and end 5000 give a
	 * filter with a null start and new Date(5000) as the end, and if both are zero no date filter
	 * is added.
	 */
	private void addDateFilter(GradeRequest gradeRequest, TestRecordFilter filter) {
		long start = gradeRequest.getStartDate();
		long end = gradeRequest.getEndDate();
    	if(start > 0 || end > 0){
    		Date startDate = start > 0 ? new Date(start) : null;
    		Date endDate = end > 0 ? new Date(end) : null;
    		filter.add(startDate,endDate);
    	}
	}

	/**
	 * A null or empty user filter adds no user criterion, so every user's records match.
	 */
	private void addUserFilter(GradeRequest gradeRequest, TestRecordFilter filter) {
		String userFilter = gradeRequest.getUserFilter();
    	if(userFilter != null && !"".equals(userFilter)){
        	filter.add(new AnyAttributeStartsWithUserFilter(userFilter));
    	}
	}

	/**
	 * Requested ids that the class cannot resolve are skipped without error. An empty id list
	 * means every assignment in the class.
	 */
	private List<Assignment> getRequestedAssignments(ClassConf classConf, GradeRequest gradeRequest) {
		List<Assignment> list = new ArrayList <Assignment>();
		//if assignments requested
		if(!gradeRequest.getAssignmentList().isEmpty()){
			for(Long assignmentId: gradeRequest.getAssignmentList()){
				Assignment assignment = classConf.getAssignmentByAssignmentClassId(assignmentId);
				if(assignment != null){
					list.add(assignment);
				}
			}
		}
		else
			list = classConf.getAssignments();
		return list;
	}

	private void addAssignmentFilter(Assignment assignment, TestRecordFilter filter) {
		filter.add(assignment.getAssignmentDTO());
	}

	private void addClassFilter(GradeRequest gradeRequest, TestRecordFilter filter) {
		ClassDTO classDTO = new ClassDTO();
    	classDTO.setCid(gradeRequest.getClassId());
    	filter.add(classDTO);
	}

	/**
	 * The element describes the assignment itself. Start and end are copied as epoch milliseconds
	 * only when the assignment has them, and otherwise the element keeps its own defaults.
	 */
	private GradeBookElement getElementFromTestRecord(ClassConf classConf, Assignment assignment) {
		GradeBookElement element = new GradeBookElement();
		element.setId(assignment.getAssignmentClassId());
		element.setClassId(classConf.getClassId());
		element.setName(assignment.getName());
		element.setMode(assignment.getMode().getModeOrdinal());
		element.setModeDescription(assignment.getMode().getModeDescription());
		element.setPassingScore(assignment.getPassingScore());
		element.setTotalPoints(assignment.getTotal());
		element.setWeight(assignment.getWeighting());
		element.setTimeLimit(assignment.getTimeLimit());
		element.setPolicy(assignment.getRestrictionStringForWS());
		Date start = assignment.getStart();
		if(start != null)
			element.setStart(start.getTime());
		Date end = assignment.getEnd();
		if(end != null)
			element.setEnd(end.getTime());
		return element;
	}
	
	/**
	 * The record's string is sent as the user login, and its date must be non-null because getTime
	 * is called on it.
	 */
	private GradeElement getSubelementFromTestRecord (ClassConf classConf, IdStringScoreDateDataDTO record){
		GradeElement subelement = new GradeElement();
		subelement.setUserLogin(record.getString());
		subelement.setScore(record.getScore());
		subelement.setDateGraded(record.getDate().getTime());
		subelement.setExternalData(record.getData());
		return subelement;
	}
}
