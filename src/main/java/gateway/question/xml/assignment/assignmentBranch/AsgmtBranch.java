package gateway.question.xml.assignment.assignmentBranch;

import gateway.AssignmentBranch;
import gateway.QuestionGroup;
import gateway.question.xml.assignment.assignmentQuestionGroup.AsgmtBranchQuesGroup;
import gateway.question.xml.name.Name;

import java.io.Serializable;
import java.util.Vector;

/**
 * A branch of an adaptive assignment. This is tailored for XML persistence.
 */
public class AsgmtBranch implements Serializable {

	private static final long serialVersionUID = 1L;
	/** optional field */
	public Name name;
	/** Weight specifies how often to show the branch relative to the others */
	public String weight;
	/** questions are out of order if true */
	public String scrambled;
	/** questions are shown (again)  */
	public String recycle;
	/** true if this is the starting branch */
	public String startingBranch;
	/** Question Groups for this branch */
	public Vector<AsgmtBranchQuesGroup> questionGroups;

	public AsgmtBranch() {
		super();
	}

	/**
	 * branch must be non-null. A blank or whitespace-only name leaves name null rather than
	 * storing an empty Name.
	 */
	public AsgmtBranch(AssignmentBranch branch) {
		super();
		if (branch.getName() != null && branch.getName().trim().length() > 0) {
			this.name = new Name(branch.getName().trim());
		}
		this.weight = String.valueOf(branch.getWeight());
		this.scrambled = String.valueOf(branch.isScrambled());
		this.recycle = String.valueOf(branch.isRecycle());
		this.startingBranch = String.valueOf(branch.isStartingBranch());
		// questionGroups stays null for an empty branch. Null groups are skipped, so indexes here
		// can be lower than in the source branch.
		if (branch.size() > 0) {
			this.questionGroups = new Vector<AsgmtBranchQuesGroup>();
			for (int i = 0; i < branch.size(); i++) {
				QuestionGroup qgp = branch.getQuestionGroup(i);
				if (qgp != null) {
					AsgmtBranchQuesGroup asgmtBranchQuesGroup = new AsgmtBranchQuesGroup(qgp);
					this.questionGroups.add(asgmtBranchQuesGroup);
				}
			}
		}
	}
	
	/**
	 * nameStr must be non-null. This is a placeholder branch with weight 1 and two default groups
	 * of weighting "1".
	 */
	public AsgmtBranch(String nameStr, boolean startingBranch) {
		this.name = new Name(nameStr.trim());
		this.weight = "1";
		this.scrambled = "false";
		this.recycle = "false";
		this.startingBranch = String.valueOf(startingBranch);
		this.questionGroups = new Vector<AsgmtBranchQuesGroup>();
		this.questionGroups.setSize(2);
		this.questionGroups.setElementAt(new AsgmtBranchQuesGroup("Assignment Branch Question Group 0", "1"), 0);
		this.questionGroups.setElementAt(new AsgmtBranchQuesGroup("Assignment Branch Question Group 1", "1"), 1);
	}
}
