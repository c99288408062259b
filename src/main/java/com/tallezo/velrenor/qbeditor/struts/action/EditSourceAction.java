/*
 * Struts action that loads the current revision of a question by uid and puts its source text into
 * the request for an edit page. execute forwards to "edit" when a non-empty uid parameter is
 * given, and to "new" otherwise. setSource turns the uid into a UUID, loads the question DTO,
 * builds and initializes a Question, then writes each of its fields as a key/value pair through a
 * CGIWriter into a string. That string is escaped for a text field and stored as the "source"
 * request attribute.
 */
package com.tallezo.velrenor.qbeditor.struts.action;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import dbEdit.AddQuestionModule;

import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.UnknownModeException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import server.cgi.CGIWriter;

public class EditSourceAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		String uid = request.getParameter("uid");
		if (uid != null && !uid.isEmpty()) {
			setSource(uid, request);
			return mapping.findForward("edit");
		}
		else {
			return mapping.findForward("new");
		}				
	}
	
	
	private void setSource(String uid, HttpServletRequest request) {
		
		// UUID.fromString throws IllegalArgumentException for a malformed uid, and nothing here
		// catches it.
		UUID actualUid = UUID.fromString(uid);
		Question qu = null;
		try {
			QuestionDTO dto = ServiceFactory.questionService().getCurrentRevision(actualUid);
			qu = Question.getQuestion(dto);
		} catch (ServiceProviderException e1) {
			// Each checked load failure is wrapped in an unchecked exception that carries the uid,
			// so execute fails instead of showing an empty editor.
			throw new IllegalStateException("Could not load question " + uid, e1);
		} catch (UnknownModeException e) {
			throw new IllegalStateException("Could not load question " + uid, e);
		} catch (InitException e) {
			throw new IllegalStateException("Could not load question " + uid, e);
		}
		
		if(qu != null) {
			qu.initialize();
			Fields fields = new Fields(qu);
			StringWriter sw = new StringWriter();
			CGIWriter out = new CGIWriter(sw);
			Enumeration e = fields.keys();
			while(e.hasMoreElements()) {
				try {
					String key = e.nextElement().toString();
					String value = fields.getProperty(key);
					// If writing one field throws IOException it is skipped, and the remaining
					// fields are still written.
					out.write(key, value);
				} catch (IOException e1) {
				}
			}			
			//put the source into request
			request.setAttribute("source", AddQuestionModule.escapeForTextField(sw.toString()));
		}		
	}

}
