package selroLin;

import com.tallezo.velrenor.pm.dto.AdaptiveAssignmentPolicyBasicDTO;
import com.tallezo.server.router.MapleCall;

import gateway.AnswerSheet;
import gateway.AssignmentBranch;

import java.util.ArrayList;

/**
 * Picks the next question with the basic policy's counters, or with an evaluated algorithm when
 * the assignment's adaptive policy is 1.
 */
public class BasicAdaptiveStats extends AdaptiveStats {

	private AdaptiveAssignmentPolicyBasicDTO basicPolicy;

	static final String GRADE_STRING = "GRADE";

	/**
	 * Hides AdaptiveStats.GRADE (3). In this class GRADE is -1, and getNextAction returns -1 to
	 * end the test.
	 */
	static final int GRADE = -1; // action type indicating that the test is complete, and should be graded

	/**
	 * Branch-complete policy codes. Only BC_GRADE is tested in this class.
	 */
	static final int BC_GRADE = 0;
	static final int BC_REUSE = 1;
	static final int BC_INCREASE_DECREASE = 2;
	static final int BC_DECREASE_INCREASE = 3;

	/**
	 * Constructor for a BasicAdaptiveStats object, which is used to define a
	 * basic adaptive test
	 * 
	 * @param sheet       - The student's answer sheet data
	 * @param basicPolicy - The basic policy describing how the system reacts, both
	 *                    between questions and when there are no questions left in
	 *                    the current branch
	 * @param refresh     - If true, the last question seen will not be taken into
	 *                    account in calculations
	 */
	public BasicAdaptiveStats(AnswerSheet sheet, AdaptiveAssignmentPolicyBasicDTO basicPolicy, boolean refresh) {
		super(sheet, refresh);
		this.basicPolicy = basicPolicy;
		// Called only after basicPolicy is set, because both policies read it. The superclass
		// build() does not use it.
		generateNextQuestion();
	}

	@Override
	protected int getNumQuestions() {
		// Largest enabled exit limit, or 0 when none is enabled. With exit-on-correct 5 and
		// exit-on-seen 8 the result is 8.
		int num = 0;

		if (basicPolicy.isExitOnQuestionsCorrect()) {
			num = basicPolicy.getExitQuestionsCorrect();
		}
		if (basicPolicy.isExitOnQuestionsIncorrect() && (basicPolicy.getExitQuestionsIncorrect() > num)) {
			num = basicPolicy.getExitQuestionsIncorrect();
		}
		if (basicPolicy.isExitOnQuestionsSeen() && (basicPolicy.getExitQuestionsSeen() >= num)) {
			num = basicPolicy.getExitQuestionsSeen();
		}
		return num;
	}

	/**
	 * Get the next action to be taken, based on the most recently taken question.
	 * 
	 * @return
	 */
	int getNextAction() {
		// Check Ending Conditions
		if ((basicPolicy.isExitOnQuestionsSeen() && questionsSeen >= basicPolicy.getExitQuestionsSeen())
				|| (basicPolicy.isExitOnQuestionsCorrect() && questionsCorrect >= basicPolicy.getExitQuestionsCorrect())
				|| (basicPolicy.isExitOnQuestionsIncorrect()
						&& questionsIncorrect >= basicPolicy.getExitQuestionsIncorrect())) {
			// Limits are inclusive: with exit after 10 seen, the tenth counted answer ends the
			// test. They are checked before any difficulty change.
			return GRADE;
		}

		int action = NO_CHANGE;

		if (lastCorrect) {
			// Streak mode needs consecutive correct answers. Otherwise any correct answers since
			// the last change count: with a threshold of 3, C,C,I,C gives streak 1 but 3
			// nonconsecutive.
			if ((basicPolicy.isIncreaseDifficultyStreak() && (streak >= basicPolicy.getIncreaseDifficulty()))
					|| (!basicPolicy.isIncreaseDifficultyStreak()
							&& (nonconsecutiveCorrect >= basicPolicy.getIncreaseDifficulty()))) {
				action = INCREASE_DIFFICULTY;
			}
		} else {
			// streak is negative during a run of wrong answers, hence the absolute value.
			if ((basicPolicy.isDecreaseDifficultyStreak() && (Math.abs(streak) >= basicPolicy.getDecreaseDifficulty()))
					|| (!basicPolicy.isDecreaseDifficultyStreak()
							&& (nonconsecutiveIncorrect >= basicPolicy.getDecreaseDifficulty()))) {
				action = DECREASE_DIFFICULTY;
			}
		}
		return action;
	}

	/**
	 * Generate the next question, or set the next position to null if we are
	 * finished with the test
	 */
	@Override
	protected void generateNextQuestion() {
		if (assignment.getAdaptivePolicy() == 1) {
			nextPosition = getNextQuestionAlgorithmic();
		} else {
			nextPosition = getNextQuestionBasic();
		}

	}

	///////////////////
	////
	//// Get the next question basic method
	////
	///////////////////

	private Position getNextQuestionBasic() {
		// Next action is entirely dependant on latest question taken
		int action = getNextAction();

		// null tells callers the test is over.
		if (action == GRADE) {
			return null;
		}

		int nextBranch = getNextBranch(action);

		StatsBean stats = branchStats.get(nextBranch);
		boolean branchComplete = stats.getNumAvail() == 0;

		// An exhausted branch ends the test only under BC_GRADE. Any other code still takes a
		// group from getNewQuestionGroup.
		if (branchComplete && (basicPolicy.getBranchComplete() == BC_GRADE)) {
			return null;
		}
		int nextQuestionGroup = stats.getNewQuestionGroup();

		AssignmentBranch branch = assignment.getBranch(nextBranch);

		return new Position(nextBranch, nextQuestionGroup, 0, branch.getQuestionGroup(nextQuestionGroup).getOrderId(), action);
	}

	///////////////////
	////
	//// Get the next question algorithm method
	////
	///////////////////

	private Position getNextQuestionAlgorithmic() {
		try {
			String vars = buildVars();

			// Variable assignments come first, so the policy algorithm can read seen, correct,
			// streak, responses and the branch lists.
			String statement = vars + basicPolicy.getAlgorithm();
			String mapleGrade = new MapleCall().execute(statement);

			int nextBranch = -1;
			try {
				// An integer result is a 1-based branch number, so "2" selects index 1.
				nextBranch = Integer.parseInt(mapleGrade);
				// Parsed value resolved to the next branch
				nextBranch--;
			} catch (Exception e) {
				// Empty output throws here and ends in the outer catch, which falls back to the
				// basic policy.
				if ((mapleGrade == null) || (mapleGrade.trim().length() == 0)) {
					throw new Exception();
				}
				// Attempt to parse output text
				// remove extra characters for string (the string is still surrounded by "" at
				// the beginning and end)
				mapleGrade = mapleGrade.trim();
				// Drops the first and last characters, the surrounding quotes. "GRADE" ends the
				// test with no score. "GRADE=0.75", as built by returnGrade, stores 0.75 before
				// ending.
				mapleGrade = mapleGrade.substring(1, mapleGrade.length() - 1);
				if (mapleGrade.equals(BasicAdaptiveStats.GRADE_STRING)) {
					// indicates Grading policy
				} else {
					Double score = Double.valueOf(mapleGrade.substring(mapleGrade.indexOf("=") + 1));
					sheet.setTestScore(score);
				}
				return null;
			}
			// An out-of-range branch throws IndexOutOfBoundsException, which the outer catch turns
			// into the basic policy.
			StatsBean stats = branchStats.get(nextBranch);
			boolean branchComplete = stats.getNumAvail() == 0;
			int nextQuestionGroup;

			if (branchComplete && (basicPolicy.getBranchComplete() == BC_GRADE)) {
				return null;
			}
			nextQuestionGroup = stats.getNewQuestionGroup();

			AssignmentBranch branch = assignment.getBranch(nextBranch);

			return new Position(nextBranch, nextQuestionGroup, 0,
					branch.getQuestionGroup(nextQuestionGroup).getOrderId());
		} catch (Exception e) {
			// Fall back to the basic policy
			return getNextQuestionBasic();
		}
	}

	private String buildVars() {
		StringBuffer sb = new StringBuffer();

		// Basic properties
		sb.append(buildBranchVars());
		// Lets the algorithm return GRADE to stop, or returnGrade(x) to stop with score x.
		sb.append("GRADE:=\"").append(GRADE_STRING).append("\":");
		sb.append("GRADESTRING:=\"").append(GRADE_STRING).append("=\":");
		sb.append("returnGrade := proc (gr) cat(GRADESTRING, convert(gr, string)) end proc:");
		sb.append("seen:=").append(questionsSeen).append(":");
		sb.append("correct:=").append(questionsCorrect).append(":");
		sb.append("incorrect:=").append(questionsIncorrect).append(":");
		sb.append("streak:=").append(streak).append(":");
		sb.append("total_score:=").append(totalScore).append(":");
		sb.append("total_weight:=").append(totalWeight).append(":");

		// Stats for previous answers
		StringBuffer resp = new StringBuffer("responses:=[");
		StringBuffer branches = new StringBuffer("response_branches:=[");
		for (int i = 0; i < responses.size(); i++) {
			resp.append(responses.get(i));
			// Branch numbers are passed 1-based to match current_branch and start_branch.
			branches.append(sheet.getBranch(i) + 1);
			if (i < (responses.size() - 1)) {
				resp.append(",");
				branches.append(",");
			}
		}
		resp.append("]:");
		branches.append("]:");

		sb.append(resp).append(branches);

		// With no counted answers currentPosition is null. The resulting exception sends the
		// caller to the basic policy.
		sb.append("current_branch:=").append(currentPosition.getBranchIndex() + 1).append(":");

		return sb.toString();
	}

	/**
	 * Returns maple assignments describing the branches of the assignment (count,
	 * names, weights and starting branch)
	 */
	private String buildBranchVars() {
		StringBuilder sb = new StringBuilder();
		StringBuilder names = new StringBuilder();
		StringBuilder weights = new StringBuilder();
		names.append("branch_names:=[");
		weights.append("branch_weights:=[");
		int c = 0;
		int start = 0;

		for (AssignmentBranch branch : assignment.getBranches()) {
			names.append("\"").append(branch.getName()).append("\"");
			weights.append(branch.getWeight());
			if (c < (assignment.getBranches().size() - 1)) {
				names.append(",");
				weights.append(",");
			}
			// If several branches are flagged as starting, the last one's orderId wins. It is
			// written 1-based below.
			start = branch.isStartingBranch() ? branch.getOrderId() : start;
			c++;
		}

		names.append("]");
		weights.append("]");

		sb.append("num_branches:=").append(assignment.getBranches().size()).append(":");
		sb.append(names).append(":");
		sb.append(weights).append(":");
		sb.append("start_branch:=").append(start + 1).append(":");

		return sb.toString();
	}

	/////////////////
	// //
	//// Branch movement mechanic
	// //
	/////////////////

	int getNextBranch(int action) {
		// follow starting branch progression if new test
		if (currentPosition == null) {
			// Before any counted answer the starting branch is used and the action is ignored.
			return assignment.getStartingBranch();
		}

		int currentBranch = currentPosition.getBranchIndex();
		int nextBranch = currentBranch;

		switch (action) {
		case INCREASE_DIFFICULTY:
			// Moves are clamped at both ends. With 3 branches, increasing from index 2 stays at 2.
			if (currentBranch == assignment.getBranches().size() - 1) {
				nextBranch = currentBranch;
			} else {
				nextBranch = currentBranch + 1;
			}
			break;
		case DECREASE_DIFFICULTY:
			if (currentBranch == 0) {
				nextBranch = currentBranch;
			} else {
				nextBranch = currentBranch - 1;
			}
			break;
		case NO_CHANGE:
		default:
			break;
		}
		return nextBranch;
	}

	/////////////////
	// //
	//// ///Main method, used for testing theta
	// //
	/////////////////

	public static void main(String[] args) {

		// Three correct answers to items of difficulty -1, 0 and 1, starting from theta 1.0.
		double theta = 1.0;
		ArrayList<Integer> r = new ArrayList<Integer>();
		ArrayList<IRTParameters> rP = new ArrayList<IRTParameters>();

		r.add(1);
		r.add(1);
		r.add(1);
		rP.add(new IRTParameters(-1.0));
		rP.add(new IRTParameters(0.0));
		rP.add(new IRTParameters(1.0));
		double newTheta = AdaptiveStats.getNewTheta(r, rP, theta);
		System.out.println(String.format("%f", newTheta));
		AdaptiveStats.getStdError(rP, theta);
	}
}
