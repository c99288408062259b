package selroLin;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.session.Context;

import gateway.AbstractQuestionSheet;
import gateway.AdaptiveAssignment;
import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.StudentGateway;
import gateway.question.Html5Question;
import gateway.question.Question;
import gateway.question.Version;
import gateway.response.Response;

import java.io.File;
import java.io.IOException;

import quavoNo.QuavoNo;

import skin.QuestionFrame;

import viewRecord.TestDetails;

/**
 * A page interface for adaptive tests.
 */
public class QuestionSheet extends AbstractQuestionSheet {

	static public final String NO_LOAD="noLoad";
	static final File QUESTION_SHEET=
        new File(QuavoNo.PROCTORED_TEST, "questionSheet.html"); // shows adaptive question sheets
	
	protected static final File TEST_EXPIRED=
		new File(QuavoNo.PROCTORED_TEST, "testExpired.html"); // test expired
	
	// The iframe.
	protected QuestionFrame fr;
	
	// The progress of the assignment.
	protected String chart;
	
	/**
	 * Must name the same class that requestGrade runs, because the expired page posts to this
	 * module rather than calling requestGrade.
	 */
	protected String getGradingModuleName(){
		return Grader.class.getName();
	}
	
	protected void requestGrade(){
		run(Grader.class);
	}
	
	@Override
	public void init(){
		// Called before super.init(); a subclass can override hideMode to hide a different
		// assignment mode.
		hideMode();
		super.init();
		// Stores the runtime class name, so a subclass is recorded under its own name, not this
		// one.
		cgi.put("QuestionSheet", getClass().getName());
		fr=new QuestionFrame(this); // this is a QuestionSheet
	}
	
	protected void hideMode(){
		hide("assignment_mode", Assignment.Mode.ADAPTIVE_UNPROCTORED.getName());
	}
	
	/**
	 * For better or for worse, everything goes through here 
	 **/
	public void run(){
		// Start by grabbing the information from the form
		String action=cgi.getProperty("actionID", "");
		// Get assignment information
		if (action.equals("quit_save")){
			// Handled before the active-test checks, so quitting still closes the window when no
			// test is active.
			quitAndSave();   
		} else if(action.equals(TEST_DETAILS_ACTION)){
			// the grade report's View details: the test is recorded and no longer active
			run(TestDetails.class);
			return;
		} else if(active==null){
			die(MessageUtils.getMessage("QuestionSheet.CurrentlyNoActiveTest"));
		} else if(getAssignment(student)==null){
			// Let's crash with a helpful error message just in case some absolutely stupid error happened somewhere ...
			die(MessageUtils.getMessage("QuestionSheet.NoSuchAssignment", new Object[] {testName}));
		} else if(testId!=active.getAssignmentClassId()){
			die(MessageUtils.getMessage("QuestionSheet.UngradedTestMustGrade",
					new Object[] {active.getAssignmentClassName(), getClassName()}));
		} else if(securityProblem()){
			retrictedAssignmentRedirect();
			return;
		} else if(action.equals(HINT_ACTION)){
			showHint(active.getAnswerSheet());
		}
		
		// Expiry is checked before the action is dispatched. Once time is up, every action,
		// including next and grade, only saves the last answer and shows the expired page with
		// grade as the sole enabled button.
		if(expired()){
			saveCurrentPage(active.getAnswerSheet());

			// only allow grading if this assignment is not in proctored mode
			if (getAssignment().getMode() != Assignment.Mode.ADAPTIVE_PROCTORED) {
	            Context ctx = Context.getContext(cgi.getSession());
	            student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING, ctx.getUser(), testId);
			}
			
			fr.setActiveButton("MenuItem.actions.assignment.back", false);
			fr.setActiveButton("MenuItem.actions.assignment.next", false);
			fr.setActiveButton("MenuItem.actions.assignment.goto", false);
			fr.setActiveButton("MenuItem.actions.assignment.grade", true);
			fr.setActiveButton("MenuItem.actions.assignment.quit_save", false);
			
			fr.setContent(TEST_EXPIRED);
			fr.setAction(getGradingModuleName());
			fr.manage();
		    return;
		}
		
	    if (action.equals("next")){
	    	// Save first: the adaptive policy reads the answer sheet, so the answer just given
	    	// must be on it before the next question is chosen.
	    	saveCurrentPage(active.getAnswerSheet());
	    	AdaptiveAssignment asgn=(AdaptiveAssignment)active.getAssignment();
	    	AdaptiveStats stats=asgn.getAdaptivePolicy(active.getAnswerSheet());
	    	if (active.getAssignment().isShowAdaptiveProgress()){
	    		chart=stats.getChart();
	    	}
	    	
	    	newQuestion(stats, active.getAnswerSheet());
	    	showPage();
	    } else if (action.equals("grade")){  	
	    	saveCurrentPage(active.getAnswerSheet());
	    	grade(active.getAnswerSheet());
	    } else if (action.equals("quit_save")) {
	    	quitAndSave();
	    } else if (action.equals("refresh")){
	    	// this is just to refresh the progress 
	    	saveCurrentPage(active.getAnswerSheet());
	    	AdaptiveAssignment asgn=(AdaptiveAssignment)active.getAssignment();
	    	// Unlike next, refresh recomputes the stats and chart but never calls newQuestion, so
	    	// the sheet keeps its current last question.
	    	AdaptiveStats stats=asgn.getAdaptivePolicy(active.getAnswerSheet(),true);
	    	if (active.getAssignment().isShowAdaptiveProgress()){
	    		chart=stats.getChart();
	    	}
	    	showPage();
	    } else {   	
	    	AdaptiveAssignment asgn=(AdaptiveAssignment)active.getAssignment();
	    	AdaptiveStats stats=asgn.getAdaptivePolicy(active.getAnswerSheet());
	    	if (active.getAssignment().isShowAdaptiveProgress()){
	    		chart=stats.getChart();
	    	}
	    	showPage();
	    }
	}
	
	protected void quitAndSave(){
		// Answers are saved only while the session still has a context and a test is active; the
		// window is closed either way.
		if(getSession().getAttribute("context")!=null && active!=null){
			// only save the answers if the student is still logged in
	    	saveCurrentPage(active.getAnswerSheet());
		}
    	fr.setContent(CLOSE_AND_REFOCUS);
    	fr.manage();
	}
	
	/**
	 * Allows grading where permitted and requests the grade for the sheet.
	 * @param sheet
	 */
	protected void grade(AnswerSheet sheet){
		// only allow grading if this assignment is not in proctored mode
		if (getAssignment().getMode() != Assignment.Mode.ADAPTIVE_PROCTORED) {
			Context ctx = Context.getContext(cgi.getSession());
	        student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING, ctx.getUser(), testId);
		}
		
		// Versions are generated for every position before grading, including the question added
		// last.
		for(int i=0; i<sheet.getSize(); i++){
		    sheet.generateVersion(i);
		}
		requestGrade();
	}

	/**
	 * Saves the response to the last question of the sheet.
	 * @param sheet
	 */
	protected void saveCurrentPage(AnswerSheet sheet){
	    // This sheet only ever shows its last question, so only index size-1 takes a response. An
	    // empty sheet gives -1 and nothing is saved.
	    int curr=sheet.getSize()-1;
	    if(curr==-1)return;
	    
	    Response response=super.getResponse(curr);
		sheet.setResponse(curr,response);
		student.save();
	}
	
	/**
	 * Return an html string containing the given question, response fields
	 * and assorted messages.
	 * @param sheet
	 * @param k
	 */
	private String getQuestion(AnswerSheet sheet, int k){
		StringBuilder sb=new StringBuilder();
		Question q=sheet.getQuestion(k);
		Version vers=sheet.getVersion(k);

		if(!q.initialize(vers)){
			// Drop out quietly
			sb.append(q.getIncompleteMsg());
		}else{
			String annotation=sheet.getAnnotation(k);
			int pos=sheet.getAnnotationPosition(k);

			// Position 0 puts the annotation above the question and 1 below it. Positions 2 and 3
			// are placed by showActualPage around the whole section.
			if(annotation!=null && pos==0)sb.append(annotation).append("<P>\n");
			
			sb.append("<DIV CLASS=\"questionstyle\">"); // start with a div for the questions
			sb.append(q.poseInHtml(k+"", sheet.getResponse(k), vers, sheet.getAssignment().isHintsShown(), sheet.getAssignment().isShowOneHint(),
					sheet.getHintPenalties(k).size(),k,true,getHttpServletRequest()));
			sb.append("</DIV>");
			
			if(annotation!=null && pos==1)sb.append("<BR><BR>\n").append(annotation);

		}
			
		return sb.toString();
	}
	
	/** Formats a question to display
	 * 
	 * @param tag
	 * @param question
	 */
	protected StringBuilder formatQuestionForDisplay(String tag, String question){
		StringBuilder sb=new StringBuilder();
		sb.append("<div class='section'>");
		sb.append("<div class='sectionName'><h3>"); // start with a div for the section
		sb.append(tag);
		sb.append("</h3>");
		sb.append(practiceTest.QuestionSheet.getQuestionHelp(cgi.getRequest()));
		sb.append("</div>");
		sb.append("<div class='sectionMain'>"); // start with a div for the section
		sb.append(question);
		sb.append("</div>");
		sb.append("</div>");
		return sb;
	}
	
	protected void newQuestion(AdaptiveStats stats, AnswerSheet sheet){
		// A null position means the policy has no further question, so the test goes straight to
		// grading and no group is added.
		Position position=stats.getNextQuestion();
		if(position==null){
			grade(sheet);
			return;
		}
		
		try{
			sheet.addQuestionGroup(position.getBranchIndex(),position.getGroupIndex(),position.getAction());
		}catch(IOException e){
			die(e.getMessage());
			e.printStackTrace();
		}
		student.save();
	}
	
	protected void showPage(){
		doAccessTest(getAssignment());
		showActualPage(active.getAnswerSheet());
	}
	
	/**
	 * Displays the page.
	 * @param sheet
	 */
	protected void showActualPage(AnswerSheet sheet){
	    // Ah. The typical nuttiness with the buttons: at the end of an
	    // adaptive test there still exists a current question! So we have
	    // to test for abnormal return values for "current".
	    int curr=sheet.getSize() - 1;
	    // An empty sheet gives -1 and is clamped to 0. For three questions curr is 2 and the label
	    // reads Question 3.
	    if(curr<0)curr=0;
	    Question q=sheet.getQuestion(curr);

	    cgi.put("module title", sheet.getAssignment().getName());
	    StringBuffer sb=new StringBuffer(sheet.getAssignment().getHeaderText());
	    
		// Positions 2 and 3 place the annotation before and after the question section, after the
		// header text.
		if(sheet.getAnnotation(curr)!=null && sheet.getAnnotationPosition(curr)==2){
			sb.append("<P>\n").append(sheet.getAnnotation(curr));
		}
		
	    // chart is assigned in run() only under this same condition, so it is appended only when
	    // it was computed.
	    if(sheet.getAssignment().isShowAdaptiveProgress()){
	    	sb.append(chart);
	    }
	    
	    String tag=MessageUtils.getMessage("PageManager.Question.Label",
        		new Object[] {Integer.valueOf(curr+1)});
	    cgi.put("thisPageContains", tag);
	    putTimersIntoRequest(this);
	    sb.append(formatQuestionForDisplay(tag,getQuestion(sheet, curr)));

		if(sheet.getAnnotation(curr)!=null && sheet.getAnnotationPosition(curr)==3){
	    	sb.append("<P>\n").append(sheet.getAnnotation(curr));
	    }
	    
		fr.setActiveButton("MenuItem.actions.assignment.back", false);
		fr.setActiveButton("MenuItem.actions.assignment.next", true);
		fr.setActiveButton("MenuItem.actions.assignment.goto", false);
		fr.setActiveButton("MenuItem.actions.assignment.grade", true);
		fr.setActiveButton("MenuItem.actions.assignment.quit_save", true);
		
		// HTML5 questions need these libraries attached
		Html5Question.attachLibToSource(sb, getHttpServletRequest());
		
	    cgi.put("testInHtml", sb.toString());
	    if(sheet.getAssignment().isInSessionGradeReported()){
	    	cgi.put("isInSessionGradeReported", "true");
	    }
	    
	    fr.setContent(QUESTION_SHEET);
	    // The style comes from the shown question's environment, defaulting to empty.
	    fr.addStyleString(q.getEnv("global.style",""));
	    student.save();
		fr.manage();
	}
}
