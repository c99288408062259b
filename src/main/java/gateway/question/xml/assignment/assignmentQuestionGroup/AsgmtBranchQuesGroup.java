package gateway.question.xml.assignment.assignmentQuestionGroup;

import gateway.QuestionGroup;

import java.io.Serializable;

/**
 * A class to hold a question group. This is tailored for XML persistence.
 */
public class AsgmtBranchQuesGroup extends AsgmtQuesGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds no fields or behaviour; every constructor defers to AsgmtQuesGroup.
	 */
	public AsgmtBranchQuesGroup() {
		super();
	}

	public AsgmtBranchQuesGroup(QuestionGroup assignmentQuestionGroup) {
		super(assignmentQuestionGroup);
	}
	
	public AsgmtBranchQuesGroup(String nameStr, String weightingStr) {
		super(nameStr, weightingStr);
	}
}
