/*
 * Saves a grader's edit to one question of a student's test record, then rebuilds that question's
 * row in the gradebook table held in the session. execute checks the gradebook privilege and class
 * id, then resolves the student, test record and answer sheet, and writes the change through
 * saveItem. Only after that succeeds does it render the graded question to HTML and copy the new
 * grade, comment and timing into the matching QuestionDetail. Each stage has its own catch, and a
 * failure in either goes to the "error" forward with a message.
 */
package com.tallezo.velrenor.gbk.assignmentDetails.struts.action;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.gbk.assignmentDetails.struts.actionform.QuestionItemActionForm;
import com.tallezo.velrenor.gbk.questionDetails.gradeLine.QuestionDetail;
import com.tallezo.velrenor.gbk.questionDetails.gradeLine.QuestionLine;
import com.tallezo.velrenor.gbk.questionDetails.gradeTable.QuestionTable;
import com.tallezo.velrenor.gbk.view.grade.Grade;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.qbeditor.mathml.MathRenderer;
import com.tallezo.velrenor.qbeditor.mathml.RenderedInfo;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.ClassConf;
import gateway.Student;
import gateway.question.Question;
import gateway.question.Version;
import gateway.response.Response;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class UpdateGradeItem extends Action
{
    private static Log log = LogFactory.getLog(UpdateGradeItem.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ActionMessages msgs = new ActionMessages();

		QuestionItemActionForm itemForm = (QuestionItemActionForm)form;
		Context cxt = Context.getContext(request.getSession(false));
		int position = itemForm.getPosition();
		UserDTO userDTO=null;
		ClassDTO classDTO=null;
		Student.TestRecord tr=null;
		AnswerSheet sheet=null;
		AssignmentDTO assignmentDTO=null;

		// The user must hold VIEW_GRADEBOOK in the class the session is currently on; a form
		// naming any other class is rejected before anything is loaded.
		if (!cxt.isAuthorized(ClassPrivilege.VIEW_GRADEBOOK) || cxt.getCid() != itemForm.getClassId()) {
			return mapping.findForward("authorizationError");
		}

		try {
			// save the changes!
			userDTO = ServiceFactory.profileService().findProfileById(itemForm.getUserId());
			classDTO = ServiceFactory.classesService().findByID(itemForm.getClassId());
			ClassConf cc = SystemConf.getClassConf(classDTO);
			Student st = cc.getStudent(userDTO.getUid());
			tr = st.getTestRecordById(itemForm.getTrId());
			sheet = tr.getAnswerSheet();
			assignmentDTO = sheet.getAssignment().getAssignmentDTO();
			saveItem(itemForm, sheet, tr, cxt.getUser());
		}
		catch(Exception e) {
		    // tr may still be null if the failure came before the test record was found;
		    // String.format prints null for a null %d argument.
		    String msg = String.format("An error occurred updating a question grade (classid:%d, trid:%d, position:%d): ", cxt.getCid(), tr == null ? null : tr.getId(), position);
			log.error(msg, e);
			msgs.add("org.apache.struts.action.ERROR", new ActionMessage("gbk.error.search.msg"));
			saveErrors(request, msgs);
			return mapping.findForward("error");
		}

		try {
		    // the rest of this deals with updating the session
			Question qu = sheet.getQuestion(position);
			Version v   = sheet.getVersion(position);

			// Users who may view the gradebook always get the complete
			// feedback; everyone else gets the answer sheet's policy.
			Assignment.FeedbackPolicy fbPolicy;
			// The top check already returned for users lacking this privilege, so in this action
			// the full-feedback branch is the one taken.
			if (cxt.isAuthorized(ClassPrivilege.VIEW_GRADEBOOK)) {
				fbPolicy = new Assignment.FeedbackPolicy(true,
					Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS,
					Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS,
					Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS);
			}
			else {
				fbPolicy = sheet.getFeedbackPolicy();
			}

			String quInHtml;
			// A question that cannot be initialized with this version shows its incomplete message
			// instead of the graded response.
			if (!qu.initialize(v)) {
				quInHtml = qu.getIncompleteMsg();
			}
			else {
				Response resp = sheet.getResponse(position);
				if (resp != null) {
					// Hint penalties are attached to the response before rendering so that the
					// commented HTML takes them into account.
					resp.setHintPenalties( sheet.getHintPenalties(position) );
				}
				quInHtml = qu.commentOnResponseInHtml(resp,
					sheet.getGrade(position),
					v, fbPolicy);

				// extract math
				RenderedInfo ri = MathRenderer.parse(quInHtml, 0);
				quInHtml = ri.getQuestion();
			}
			QuestionTable questionTable = (QuestionTable)request.getSession().getAttribute("questionTable");
			QuestionLine line;
			// In the question-details view, lines are looked up by user id; otherwise they are
			// looked up by question position. A null detail view throws here and ends in the error
			// forward.
			if (itemForm.getDetailView().equals("view.question.details")){
				line = questionTable.getQuestionLine(new Integer(userDTO.getId() + ""));
			}else{
				line = questionTable.getQuestionLine(position);
			}
			for(QuestionDetail d : line.getQuestionDetails()){
				// Only the detail whose test record id matches the form is refreshed, and the
				// request attributes are set only then. If none matches, the action still forwards
				// to success.
				if (d.getTrId().longValue() == itemForm.getTrId().longValue()){
					d.setResponse(quInHtml);
					Response r = sheet.getResponse(position);
					d.setSearchableResponse(r == null ? "" : r.toString());
					
					Float score = new Float(sheet.getGrade(position));
					Double total = new Double(sheet.getWeighting(position));
					// The weighted grade is the score times the item weighting: a score of 0.5 on
					// an item weighted 4 gives 2.0 out of 4.
					Grade grade = new Grade(0, score * total.floatValue(), total);
					d.setWeightedGrade(grade);
					d.setGrade(score);
					d.setPosition(position);
					d.setComment(sheet.getComment(position));
					d.setTrId(itemForm.getTrId().intValue());
					// Ids pass through a string into Integer, so an id outside the int range
					// throws NumberFormatException and lands in the error forward.
					d.setUserId(new Integer(userDTO.getId() + ""));
					d.setAssignmentId(new Integer(assignmentDTO.getId() + ""));
					d.setStart(tr.getStart());
					d.setEnd(tr.getLastAction());
					d.setAttempts(1);
					d.setDuration(tr.getDuration());
					d.setActive(tr.isActive());
					d.setFullyGraded(tr.isFullyGraded());
					d.setId(new Integer(sheet.getAnswerSheetItemDTO(position).getId() + ""));
					d.setQuestion(ServiceFactory.questionService().getQuestion(qu.getDbId()));
					request.setAttribute("questionDetail",d);
					request.setAttribute("selectedUser",userDTO);
					request.setAttribute("asgn",assignmentDTO);
					request.setAttribute("role",cxt.getCurrentRole());
				}
			}
		} catch(Exception e) {
			msgs.add("org.apache.struts.action.ERROR", new ActionMessage("UpdateGradeItem.aftersave.error.msg", e));
			saveErrors(request, msgs);
			// tr is non-null here, because this block runs only after the first one resolved it.
			String msg = String.format("An error occurred after updating a question grade (classid:%d, trid:%d, position:%d): ", cxt.getCid(), tr.getId(), position);
			log.error(msg, e);
			return mapping.findForward("error");
		}

		return mapping.findForward("success");
	}

    /**
     * Write the changes into the answer sheet and update the test record's
     * grade and score. Synchronized so that concurrent saves do not interleave.
     *
     * @param itemForm
     */
	private synchronized void saveItem(QuestionItemActionForm itemForm, AnswerSheet sheet, Student.TestRecord tr, UserDTO user)
	{
		// Struts shares one Action instance across requests, so the lock serializes every save
		// made through this action. The grade is recomputed from the whole sheet only after the
		// history, comment and annotation are written, so it includes this change. The item is
		// saved last.
		int position = itemForm.getPosition();
		Double itemGrade = itemForm.getGrade();

		// Write the grade and comment into the answersheet history. The
		// text and comment may be null, in which case an empty string is
		// stored.
		//
		sheet.updateGradeHistory(position,
				 			 itemGrade,
				 			 itemForm.getText() == null ? "" : itemForm.getText(),
				 			 user);
		sheet.setComment(position, itemForm.getComment() == null ? "" : itemForm.getComment());
		//
		// If an annotated response is provided, record it as well.
		//
		Response annotatedResponse = itemForm.getAnnotatedResponse();
		if (annotatedResponse != null) {
			sheet.setAnnotatedResponse(position, annotatedResponse);
		}

		gateway.Grade grade = gateway.Grade.getGrade(sheet);
		Properties p = new Properties();
		grade.writeTo(p);
		tr.setGradeProperties(p);
		tr.setScore(grade.score());
		// The record is marked fully graded after any manual edit, whatever state its other items
		// are in.
		tr.setFullyGraded(true);
		sheet.saveItem(position);
	}
}
