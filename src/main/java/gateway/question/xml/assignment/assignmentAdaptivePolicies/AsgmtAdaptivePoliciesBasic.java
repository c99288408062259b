package gateway.question.xml.assignment.assignmentAdaptivePolicies;

import java.io.Serializable;

/**
 * Adaptive policies
 */
public class AsgmtAdaptivePoliciesBasic implements Serializable {

	/**
	 * All settings are strings so that they persist as text; flags are "true"/"false" and counts
	 * are decimal strings.
	 */
	private static final long serialVersionUID = 1L;
	/** increaseDifficulty The difficulty level for the amount of questions answered as correct at
 which to move to the next branch. See increaseDifficultyStreak */
	public String increaseDifficulty;
	/** increaseDifficultyStreak The difficulty level is increased when the increaseDifficulty
 amount of questions is answered correctly if this field is true.
 Otherwise, the difficulty level is increased when the increaseDifficulty amount of questions
 answered have been correct within the total amount of questions required by the branch */
	public String increaseDifficultyStreak;
	/** decreaseDifficulty The difficulty level for the amount of questions answered as incorrect at
 which to move to a the last branch. See decreaseDifficultyStreak */
	public String decreaseDifficulty;
	/** decreaseDifficultyStreak Streak flag for decreaseDifficulty, see increaseDifficultyStreak */
	public String decreaseDifficultyStreak;
	/** exitOnQuestionsSeen Flag which determines if the student should be prematurely exited from the
 entire assignment once exitQuestionsSeen questions have been seen */
	public String exitOnQuestionsSeen;
	/** exitQuestionsSeen The number of questions seen in total before the student is prematurely
 exited from the assignment */
	public String exitQuestionsSeen;
	/** exitOnQuestionsCorrect Flag which determines if the student should be prematurely exited from the
 assignment. When the flag is checked, the assignment is exited as soon as any questions within the
 assignment reach this criteria */
	public String exitOnQuestionsCorrect;
	/** exitQuestionsCorrect The number of questions answered correctly within the assignment before the
 student is prematurely exited from the assignment */
	public String exitQuestionsCorrect;
	/** exitOnQuestionsIncorrect Flag which determines if the student should be prematurely exited from the
 entire assignment. When the flag is checked, the assignment is exited as soon as any questions
 within the assignment reach this criteria */
	public String exitOnQuestionsIncorrect;
	/** exitQuestionsIncorrect The number of questions answered incorrectly within the assignment before the
 student is prematurely exited from the assignment */
	public String exitQuestionsIncorrect;
	/** branchComplete either -1 = automatic,
 0 = prev/next ,
 1 = weakest
 */
	public String branchComplete;
	/** The algorithm that is used to determine the progression of the student through the assignment */
	public String algorithm;
	/** adaptive student policy */
	public String adaptivePolicy;
	/** grade policy */
	public String gradePolicy;


	/**
	 * Leaves every setting null.
	 */
	public AsgmtAdaptivePoliciesBasic() {
		super();
	}

	/**
	 * Defaults: difficulty rises after 1 correct answer in a streak and falls after 1 incorrect
	 * answer counted without a streak. The student exits after 5 questions seen. The
	 * correct/incorrect exits are off, but their counts are preset to 5, so setting only the flag
	 * applies 5.
	 */
	public AsgmtAdaptivePoliciesBasic(String algorithm) {
		super();
		this.increaseDifficulty = "1";
		this.increaseDifficultyStreak = "true";
		this.decreaseDifficulty = "1";
		this.decreaseDifficultyStreak = "false";
		this.exitOnQuestionsSeen = "true";
		this.exitQuestionsSeen = "5";
		this.exitOnQuestionsCorrect = "false";
		this.exitQuestionsCorrect = "5";
		this.exitOnQuestionsIncorrect = "false";
		this.exitQuestionsIncorrect = "5";
		// "0" selects prev/next, per the branchComplete codes above.
		this.branchComplete = "0";
		this.algorithm = algorithm;
		this.adaptivePolicy = "0";
		this.gradePolicy = "0";
	}
}
