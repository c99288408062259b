/*
 * Struts action that takes question source text from an EditSourceActionForm, parses it into
 * Fields, checks it by building and initializing a Question, saves it, and redirects to the
 * repository page. getFields parses the text with CGI.load. constructAndForward calls
 * saveToDatabase only after initialization succeeds. Any exception raised on that path sends the
 * user back to the "success" forward with a syntax error message.
 */
package com.tallezo.velrenor.qbeditor.struts.action;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.qbeditor.struts.actionform.EditSourceActionForm;
import com.tallezo.velrenor.session.Context;

import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.UnknownModeException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.RedirectingActionForward;

import server.cgi.CGI;

public class SaveSourceAction extends Action {

	/*
	 * Save adaptor for editing the source of a question
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// The cast relies on the action mapping binding this action to an EditSourceActionForm.
		EditSourceActionForm bean = (EditSourceActionForm) form;
		// A read failure yields empty Fields, which still go on to question construction below.
		Fields fields = getFields(bean.getSource());

		// Construct the question, save it and redirect to the repository
		try {
			return constructAndForward(fields, request);
		} catch (Exception e) {
			e.printStackTrace();
			ActionMessages messages = new ActionMessages();
			messages.add("org.apache.struts.action.ERROR", new ActionMessage(
					"AddInlineForm.syntax.error", e.getMessage()));
			saveErrors(request, messages);
			// ...and spit it back to the user
			return mapping.findForward("success");
		}
	}

	protected ActionForward constructAndForward(Fields fields, HttpServletRequest request)
			throws UnknownModeException, InitException, ServiceProviderException {
		
		Question qu;
	
		qu = Question.constructQuestion(fields);
					
			
		// An incomplete question throws before saveToDatabase, so nothing is stored; the message
		// it carries is shown to the user.
		if (qu.initialize(null) == false) {
			String msg = qu.getIncompleteMsg();
			throw new InitException(msg); // the init isn't complete
		}
		QuestionDTO savedQuestion = saveToDatabase(fields, request);
		return new RedirectingActionForward(getRepositoryUrl(savedQuestion.getUid()));		
	}
	
	private String getRepositoryUrl(UUID uid) {
		
		String uuidFragment;
		try {
			// Takes the first 8 characters of the instance UUID's string form, which is its first
			// hex group.
			uuidFragment = VelreNorSystemConfiguration.getCreateInstanceUid().toString().substring(0, 8);
		} catch (ServiceProviderException e) {
			// If the lookup fails the fragment is empty, and the redirect still goes to the same
			// page.
			uuidFragment = "";
		}
		
		// For a fragment "abcd1234", the result is
		// "Questions.do?groups=#abcd1234/class/questions/" followed by the question uid.
		return new StringBuilder("Questions.do?groups=#").append(uuidFragment).append("/class/questions/").append(uid).toString();		
	}
	
	private QuestionDTO saveToDatabase(Fields fields, HttpServletRequest request) {
		Long id;		
		try {
			// A missing, non-string or non-numeric id becomes 0, which is what saveToDB receives.
			id = Long.parseLong((String) fields.get("id"));
		} catch (Exception ex) {
			id = null;
		}		
		if(id == null) id = 0L;
		HttpSession session = request.getSession();
		Context context = Context.getContext(session);
		ClassDTO author = context.getClassDTO();
		
		// Author attribution fields are added only when the session has a user; otherwise only the
		// parsed fields are saved.
		if(context.getUser() != null) {
			try {
				fields.put("modifiedBy", context.getUser().getCreateAuthorUid().toString());
				fields.put("school", VelreNorSystemConfiguration.getCreateTopSchoolUid()
						.toString());
			} catch (ServiceProviderException e) {
				e.printStackTrace();
				// Rethrown unchecked, so execute reports it as a syntax error.
				throw new IllegalStateException(e);
			}
			fields.put("attributeAuthor", Boolean.toString(true));
		}
		return Question.saveToDB(id.longValue(), fields, author);
	}
	
	private Fields getFields(String questionSource) {
		Fields fields = new Fields();
		Map<String, String> p;
		try {
			p = CGI.load(new StringReader(questionSource));
		} catch (IOException e) {
			e.printStackTrace();
			return fields;
		}
		//put the entrySet of properties to fields
		for (Map.Entry<String, String> kv : p.entrySet()){
			fields.put(kv.getKey(), kv.getValue());
		}		
		return fields;
	}

}
