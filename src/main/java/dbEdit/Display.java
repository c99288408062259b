/*
 * Previews one question in the question editor and handles the buttons on the preview page. The
 * container calls init, then run: init clears MathML session state, then loads the question either
 * from a serialized definition posted with the request or by its numeric id. It writes the result
 * back into a hidden field so later posts carry the same definition. run exits when no question
 * was loaded, shows only the preview to a class that is not the question's author, and otherwise
 * dispatches on actionID to grading, going back, editing, group changes or display. display
 * renders the page only when the session holds a question engine; otherwise it sends a 302
 * redirect to the question repository.
 */
package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.contentmanager.assignment.struts.action.DisplayQuestionAction;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.session.Context;

import gateway.question.Html5Question;
import gateway.question.Question;
import gateway.question.Version;
import gateway.response.Response;

import java.io.File;

import server.cgi.JavaCGI;

import skin.StdFrame;

public class Display extends DbEdit {
	static final File GRADE = new File(DBEDIT, "grade.html");
	static final File DISPLAY = new File(DBEDIT, "display.html");

	/**
	 * Set only in the numeric-id branch of init, so it stays 0 when the question came from a
	 * posted definition.
	 */
	private long id;
	private String questionDefinition;
	private Question qu;

	private void back() {
		run(Upload.class); // go back to qb module
	}
	
	/*
	 * Helper method to redirect to the question repository,
	 * used when no question engine is set in the session.
	 */
	private void displayQuestionInRepository() {
		
    	// Stays empty when the instance uid lookup throws, so the fragment then begins directly
    	// with "/class/questions/".
    	String uuidFragment = "";
    	
    	try {
			uuidFragment = VelreNorSystemConfiguration.getCreateInstanceUid().toString().substring(0, 8);
		} catch (ServiceProviderException e) {
		}
    	
    	String redirect = getHttpServletRequest().getContextPath() +  "/qbeditor/Questions.do?groups=#" + uuidFragment + "/class/questions/" + qu.getUid(); 
    	// The redirect is issued by hand with a Location header and status 302, and no frame is
    	// rendered for this request.
    	getHttpServletResponse().addHeader("Location", redirect);
    	getHttpServletResponse().setStatus(302);
    	
	}

	private void display() {
		
		// Without a question engine in the session the page is not rendered here and control goes
		// to the repository redirect instead.
		if(getHttpServletRequest().getSession().getAttribute("wsQuestionEngine") != null){
		
			if (!qu.initialize(null)) {
				cgi.put("error message", qu.getIncompleteMsg());
			}
	
			Version version = qu.getVersion();
			Response response = getResponse(0);
			StringBuffer sb = new StringBuffer();
			
			sb.append("<DIV CLASS=\"questionstyle\">");	
			sb.append(qu.poseInHtml("0", response, version, false, false, 0, 0, true, getHttpServletRequest()));
			sb.append("</DIV>");	
			
			Html5Question.attachLibToSource( sb, getHttpServletRequest() );
			cgi.put("question", sb.toString());
			
			if (version.getErrorMessage() != null){
				cgi.put("error message", version.getErrorMessage());
			}
			cgi.put("name", qu.getDescription());
			// The version string is stored so that grade can rebuild the same version of the
			// question that was shown.
			cgi.put("version", version.toString());
			hide("version"); // prevent code from also being on the page

			hide("id", "" + id);
	
			cgi.put("isAlgorithmic", qu.isAlgorithmic() ? "true" : "false");
	
			fr.setContent(DISPLAY);
			fr.addStyleString(qu.getEnv("global.style", ""));
	
			fr.addButton("edit", MessageUtils.getMessage("Display.Button.EditQuestion.Label"), //$NON-NLS-1$
			        "doAction('Edit the question')",
			        MessageUtils.getMessage("Display.Button.EditQuestion.Comment"));  //$NON-NLS-1$

			if ( cgi.getSession().getAttribute( "wsQuestionEngine" ) == null ) {
			    fr.addButton("modify", MessageUtils.getMessage("Display.Button.ModifyQuestionGroups.Label"), //$NON-NLS-1$
			            "doAction('modify groups')",
                        MessageUtils.getMessage("Display.Button.ModifyQuestionGroups.Comment")); //$NON-NLS-1$
			}
			fr.manage();
		}else{
			displayQuestionInRepository(); // redirect to question repository
		}
	}

	private void grade() {
		Response response = getResponse(0);
		Version version = new Version(cgi.getProperty("version"));
		double gr = qu.grade(response, version);

		// The fraction is truncated, not rounded: a grade of 0.756 gives (int) 75.6, which shows
		// as "75%".
		cgi.put("grade", (int) (100 * gr) + "%");
		cgi.put("comment", "<DIV CLASS=\"questionstyle\">" + qu.commentOnResponseInHtml(response, gr, version, null) + "</DIV>");
		hide("id");

		fr.setContent(GRADE);
		fr.addStyleString(qu.getEnv("global.style", ""));

		fr.addButton("ok", MessageUtils.getMessage("Display.Button.PreviewQuestion.Label"),  //$NON-NLS-1$
		        "doAction('OK')",
                MessageUtils.getMessage("Display.Button.PreviewQuestion.Comment")); //$NON-NLS-1$
		fr.manage();
	}

	@Override
	public void init() {
		super.init();
		// die only renders the error frame and returns, so init carries on after it.
		if ( Context.getContext( getSession() ).getClassDTO() == null ) {
		    die(MessageUtils.getMessage("Display.Error.ClassActionOnly") + MessageUtils.getMessage("Display.ReturnHome.Part1") + " <a href=\"" + GatewayService.getServerURL() + "Homepage.do\">" + MessageUtils.getMessage("Display.ReturnHome.Part2") + "</a> " + MessageUtils.getMessage("Display.ReturnHome.Part3"));
		}

		// clear leftover MathML and dynamic section state from the session
		getSession().removeAttribute("MML_ID_");
		// Cleared so that parseQuestionForEditing, which numbers new MathML entries from the size
		// of this map, starts again from 0 for this question.
		getSession().removeAttribute("MathML_map");
		getSession().removeAttribute("dynamic.section.map");

		// Create new question object or read it from the database:
		try {
			questionDefinition = cgi.getProperty("questionDefinition");
			if(questionDefinition != null && !"".equals(questionDefinition.trim())) {
				qu = DisplayQuestionAction.deserializeQuestion(questionDefinition, getHttpServletRequest(), true);
				
				if (qu != null) {
					qu.initialize(null);
				}
				
				questionDefinition = DisplayQuestionAction.serializeQuestion(qu, false);

				// Keeping the re-serialized definition in a hidden field lets grade and edit
				// requests rebuild the same question without a database lookup.
				hide("questionDefinition", questionDefinition);
				
			}else { 
				// A missing or non-numeric id throws here; the exception is caught below and
				// reported through die.
				id = Integer.parseInt(cgi.getProperty("id"));

				qu = Question.getQuestion(id);
				if (qu == null) {
					die("Question " + id + " not found");
					return;
				}
				if (qu != null) {
					qu.initialize(null);
				}
				
				
				questionDefinition = DisplayQuestionAction.serializeQuestion(qu, false);
				hide("questionDefinition", questionDefinition);
				
			}
			
			// A question that fails to initialize has its incomplete-message shown both as a
			// display message and on the error page.
			if (!qu.initialize(null)) {
				String msg = qu.getIncompleteMsg();
				cgi.put("display message", msg);
				die(msg);
			}
		} catch (Exception e) {
			// After any failure qu may still be null, in which case run returns at once.
			die(e.getLocalizedMessage());
		}
	}

	public void run() {
		if (qu == null) {
			return;
		}
		// clear any adaptive question state left in the session
		getHttpServletRequest().getSession().removeAttribute("adaptiveQuestion");

		// run builds a new frame, replacing the one created in DbEdit.init.
		fr = new StdFrame(this);
		fr.addCrumb("question.view");
		fr.setModuleTitle(MessageUtils.getMessage("Display.ModuleTitle.QuestionEditor"));  //$NON-NLS-1$
		ClassDTO author = Context.getContext( getHttpServletRequest().getSession() ).getClassDTO();
		// An author id of 0 puts no limit on who may edit; any other id must match the current
		// class, or the page is shown with a popup and no action is handled.
		if ( qu.getAuthId() != 0 && ( author.getId() != qu.getAuthId() ) ) {
		    popup( MessageUtils.getMessage("Display.Error.NotAuthorizedToEditQuestion") );  //$NON-NLS-1$
		    display();
		    return;
		}
		String action = cgi.getProperty("actionID", "");
		// "next" is handled the same as grading.
		if (action.equals("Grade the question") || action.equals("next")) {
			grade();

		} else if (action.equals("Return to the question bank")) {
			back();

		} else if (action.equals("Edit the question")) {
			cgi.put("open", "edit");
			run(AddQuestion.class);
		} else if ( action.equals( "modify groups" ) ) {
		    
		    // Modify on the fly
		    JavaCGI.forward("/qbeditor/ModifyQuestionGroups.do?id=" + id, getHttpServletRequest(), getHttpServletResponse() );
		    
		} else {
			// any other action displays the question
			display();
		}
	}
}
