/*
 * Carries the data of one question display between a Struts action and its page: which question
 * and version, the response, the resulting grade and feedback, attempt and try-another counters,
 * and flags for hints, solutions and the question's state. Every property is a plain getter/setter
 * pair that Struts fills from request parameters of the same name. The one extra getter, taking
 * the request, returns "" in place of a null definition.
 */
package com.tallezo.velrenor.contentmanager.assignment.struts.actionform;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;

/**
 * A question shown to an instructor (preview, grade, annotate in an assignment) or through the
 * question engine web service (ws* actions): the question (id or serialized definition) and its
 * version, the response, grade and feedback, the attempts and try-another counts, and the page
 * content. The dispatch parameter is actionID.
 */
public class DisplayQuestionForm extends ActionForm {

	/**
	 * Fixed so that serialized instances of this form stay readable while its fields remain
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String actionID;
	private String owner;
	private String wpkey;
	/**
	 * annotate, version, questionDefinition, questionResponse, notDisplayIndicators and
	 * wsQuestionMode start as "" and the other strings as null, so pages can compare or append the
	 * first group without a null check until a setter stores null.
	 */
	private String annotate = "";
	private String annotation;
	private int position;
	private int groupId;
	private int questionRefId;
	/**
	 * A long, unlike the int ids position, groupId and questionRefId; 0 until set.
	 */
	private long questionId;
	private String version = "";
	private String baseUrl;
	private String questionDefinition = "";
	private String questionResponse = "";
	private String notDisplayIndicators = "";
	private String wsQuestionMode = "";
	private String solutionSectionStep;
	private String assignmentAttemptNumber;
	private String content;
	private String description;
	private String feedback;
	/**
	 * Starts at -1.0 instead of 0, so an unset grade can be told apart from a grade of zero.
	 */
	private double grade = -1.0;
	private boolean algorithmic;
	/**
	 * attempts/attemptsLeft and tryAnother/tryAnotherLeft are set independently; nothing here
	 * keeps a remaining count at or below its total or above zero.
	 */
	private int attempts;
	private int attemptsLeft;
	private int tryAnother;
	private int tryAnotherLeft;
	private int guidedSolution;
	private boolean hasHint;
	private boolean hasSolution;
	/**
	 * These state flags are independent booleans; nothing here prevents questionCorrect and
	 * questionGivenUp from both being true.
	 */
	private boolean newAssignmentAttempt;
	private boolean questionGivenUp;
	private boolean questionFinished;
	private boolean questionCorrect;

	/** The serialized question, "" when there is none. */
	public String getQuestionDefinition(HttpServletRequest request) {
		// The request argument is not read; the only difference from getQuestionDefinition() is
		// that a null stored through the setter comes back as "". Since it takes a parameter it is
		// not a JavaBeans getter, so Struts tags and BeanUtils use the no-argument one, which may
		// return null.
		return questionDefinition == null ? "" : questionDefinition;
	}

	/**
	 * No reset override: ActionForm's default reset does nothing, so when one instance serves
	 * several requests any property not posted keeps its earlier value.
	 */
	public String getActionID() { return actionID; }
	public void setActionID(String actionID) { this.actionID = actionID; }
	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; }
	public String getWpkey() { return wpkey; }
	public void setWpkey(String wpkey) { this.wpkey = wpkey; }
	public String getAnnotate() { return annotate; }
	public void setAnnotate(String annotate) { this.annotate = annotate; }
	public String getAnnotation() { return annotation; }
	public void setAnnotation(String annotation) { this.annotation = annotation; }
	public int getPosition() { return position; }
	public void setPosition(int position) { this.position = position; }
	public int getGroupId() { return groupId; }
	public void setGroupId(int groupId) { this.groupId = groupId; }
	public int getQuestionRefId() { return questionRefId; }
	public void setQuestionRefId(int questionRefId) { this.questionRefId = questionRefId; }
	public long getQuestionId() { return questionId; }
	public void setQuestionId(long questionId) { this.questionId = questionId; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getBaseUrl() { return baseUrl; }
	public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
	public String getQuestionDefinition() { return questionDefinition; }
	/**
	 * Accepts null, which getQuestionDefinition() returns as is.
	 */
	public void setQuestionDefinition(String questionDefinition) { this.questionDefinition = questionDefinition; }
	public String getQuestionResponse() { return questionResponse; }
	public void setQuestionResponse(String questionResponse) { this.questionResponse = questionResponse; }
	public String getNotDisplayIndicators() { return notDisplayIndicators; }
	public void setNotDisplayIndicators(String notDisplayIndicators) { this.notDisplayIndicators = notDisplayIndicators; }
	public String getWsQuestionMode() { return wsQuestionMode; }
	public void setWsQuestionMode(String wsQuestionMode) { this.wsQuestionMode = wsQuestionMode; }
	public String getSolutionSectionStep() { return solutionSectionStep; }
	public void setSolutionSectionStep(String solutionSectionStep) { this.solutionSectionStep = solutionSectionStep; }
	public String getAssignmentAttemptNumber() { return assignmentAttemptNumber; }
	public void setAssignmentAttemptNumber(String assignmentAttemptNumber) { this.assignmentAttemptNumber = assignmentAttemptNumber; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getFeedback() { return feedback; }
	public void setFeedback(String feedback) { this.feedback = feedback; }
	public double getGrade() { return grade; }
	public void setGrade(double grade) { this.grade = grade; }
	public boolean isAlgorithmic() { return algorithmic; }
	public void setAlgorithmic(boolean algorithmic) { this.algorithmic = algorithmic; }
	public int getAttempts() { return attempts; }
	public void setAttempts(int attempts) { this.attempts = attempts; }
	public int getAttemptsLeft() { return attemptsLeft; }
	public void setAttemptsLeft(int attemptsLeft) { this.attemptsLeft = attemptsLeft; }
	public int getTryAnother() { return tryAnother; }
	public void setTryAnother(int tryAnother) { this.tryAnother = tryAnother; }
	public int getTryAnotherLeft() { return tryAnotherLeft; }
	public void setTryAnotherLeft(int tryAnotherLeft) { this.tryAnotherLeft = tryAnotherLeft; }
	public int getGuidedSolution() { return guidedSolution; }
	public void setGuidedSolution(int guidedSolution) { this.guidedSolution = guidedSolution; }
	public boolean isHasHint() { return hasHint; }
	public void setHasHint(boolean hasHint) { this.hasHint = hasHint; }
	public boolean isHasSolution() { return hasSolution; }
	public void setHasSolution(boolean hasSolution) { this.hasSolution = hasSolution; }
	public boolean isNewAssignmentAttempt() { return newAssignmentAttempt; }
	public void setNewAssignmentAttempt(boolean newAssignmentAttempt) { this.newAssignmentAttempt = newAssignmentAttempt; }
	public boolean isQuestionGivenUp() { return questionGivenUp; }
	public void setQuestionGivenUp(boolean questionGivenUp) { this.questionGivenUp = questionGivenUp; }
	public boolean isQuestionFinished() { return questionFinished; }
	public void setQuestionFinished(boolean questionFinished) { this.questionFinished = questionFinished; }
	public boolean isQuestionCorrect() { return questionCorrect; }
	public void setQuestionCorrect(boolean questionCorrect) { this.questionCorrect = questionCorrect; }
}
