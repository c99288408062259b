/*
 * Holds an assignment's policy settings as public String fields with no logic, so Java
 * serialization and XStream can write and restore each value as text. Asgmt keeps one instance in
 * its policies field, and Asgmt.updateUidFolderRefs swaps it for a copy rebuilt from XML after
 * rewriting ImportedAssignments folder paths, so any string here that contains such a path is
 * updated.
 */
package gateway.question.xml.assignment.assignmentPolicies;

import java.io.Serializable;

/**
 * Assignment policies. This is tailored for XML persistence.
 */
public class AsgmtPolicies implements Serializable {

	/**
	 * Java deserialization checks this version number, so changing it makes instances serialized
	 * earlier fail to load.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Nothing here parses or checks any setting, so code reading these fields must convert the
	 * text itself and handle null, because fields left unset stay null.
	 */
	public String mode;
	public String headerText;
	public String exitText;
	public String reworkable;
	public String reuseAlgorithmicVariables;
	public String targeted;
	public String scramble;
	public String printable;
	public String preAuthorized;
	public String useLockdown;
	public String lockdownCalculator;
	public String dependencies;
	public String penalty;
	public String prerequ;
	public String isVisibleAdvancedPolicy;
	public String passingScore;
	public String passFeedback;
	public String failFeedback;
	public String showPassFailFeedback;
	public String timeLimit;
	public String quPerPage;
	public String start;
	public String end;
	public String isVisibleTimeRange;
	public String isVisible;
	public String forceGrade;
	public String showAdaptiveProgress;
	public String hintsShown;
	public String showOneHint;
	public String showCurrentGrade;
	public String allowResubmitQuestion;
	public String inSessionGradeReported;
	public String inSessionAnswer;
	public String inSessionComment;
	public String gradeReported;
	public String showFinalGradeFeedback;
	public String noFinalGradeFeedback;
	public String showAnswer;
	public String showComment;
	public String emailNotified;
	public String address;
	public String delayedFeedback;
	public String restrictFeedback;
}
