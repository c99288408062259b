package gateway.question.xml.assignment.assignmentQuestionGroup;

import gateway.QuestionGroup;
import gateway.QuestionRef;
import gateway.question.xml.QuesRef;
import gateway.question.xml.name.Name;

import java.io.Serializable;
import java.util.Vector;

/**
 * A class to hold a question group. This is tailored for XML persistence.
 */
public class AsgmtQuesGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	/** optional */
	public Name name;
	/** some string that is used as a reference */
	public String shortName;
	/** must be numeric, use to show relative importance */
	public String weighting;
	/** must be numeric */
	public String select;
	/** Question belongs to this question group */
	public Vector<QuesRef> questions;

	public AsgmtQuesGroup() {
		super();
	}
	
	/**
	 * The group must be non-null. A blank name leaves name null, and questions stays null when the
	 * group is empty.
	 */
	public AsgmtQuesGroup(QuestionGroup assignmentQuestionGroup) {
		super();
		if (assignmentQuestionGroup.getName() != null && assignmentQuestionGroup.getName().trim().length() > 0) {
			this.name = new Name(assignmentQuestionGroup.getName().trim());
		}
		this.shortName = assignmentQuestionGroup.getShortName();
		// Numeric weighting and select are stored as their decimal text.
		this.weighting = String.valueOf(assignmentQuestionGroup.getWeighting());
		this.select = String.valueOf(assignmentQuestionGroup.getSelect());
		if (assignmentQuestionGroup.size() > 0) {
			this.questions = new Vector<QuesRef>();
			for(int i=0; i < assignmentQuestionGroup.size(); i++) {
				QuestionRef qr = assignmentQuestionGroup.get(i);
				QuesRef quesRef = new QuesRef(qr);
				this.questions.add(quesRef);
			}
		}
	}
	
	/**
	 * nameStr must be non-null. This placeholder group selects 1 of two fixed question UIDs.
	 */
	public AsgmtQuesGroup(String nameStr, String weightingStr) {
		this.name = new Name(nameStr.trim());
		this.weighting = weightingStr;
		this.select = "1";
		this.questions = new Vector<QuesRef>();
		// setSize(2) creates null slots so that setElementAt can fill indexes 0 and 1.
		this.questions.setSize(2);
		this.questions.setElementAt(new QuesRef("7c9df25c-2907-45c7-87b9-9dfedf1989bd"), 0);
		this.questions.setElementAt(new QuesRef("9d94a62d-7bb8-496a-bd8d-060d5a3ce3df"), 1);
	}
}
