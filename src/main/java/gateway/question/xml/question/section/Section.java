/*
 * Holds a question section's settings as public strings. These cover attempts, penalty and passing
 * score, then weight, display, show-answer and exit settings for correct and incorrect responses,
 * then skip permission and a solution section. A section is filled from thirteen arguments or by a
 * DynamicSection writing its elements into it.
 */
package gateway.question.xml.question.section;

import com.tallezo.velrenor.qbeditor.beans.DynamicSection;

import java.io.Serializable;

public class Section implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String attempts;
	public String penalty;
	public String passingScore;
	public String correctWeight;
	public String correctDisplay;
	public String correctShowAnswer;
	public String correctExit;
	public String incorrectWeight;
	public String incorrectDisplay;
	public String incorrectShowAnswer;
	public String incorrectExit;
	public String allowSkip;
	public String solutionSection;
	
	public Section() {
		
	}
	
	public Section(DynamicSection dynsect) {
		// Values come only from writeElementsTo; any field it does not write stays null.
		dynsect.writeElementsTo(this);
	}
	
	public Section(String attempts,
					String penalty,
					String passingScore,
					String correctWeight,
					String correctDisplay,
					String correctShowAnswer,
					String correctExit,
					String incorrectWeight,
					String incorrectDisplay,
					String incorrectShowAnswer,
					String incorrectExit,
					String allowSkip,
					String solutionSection) {
		// All thirteen parameters are Strings, so swapped arguments still compile; callers must
		// keep this exact order.
		this.attempts = attempts;
		this.penalty = penalty;
		this.passingScore = passingScore;
		this.correctWeight = correctWeight;
		this.correctDisplay = correctDisplay;
		this.correctShowAnswer = correctShowAnswer;
		this.correctExit = correctExit;
		this.incorrectWeight = incorrectWeight;
		this.incorrectDisplay = incorrectDisplay;
		this.incorrectShowAnswer = incorrectShowAnswer;
		this.incorrectExit = incorrectExit;
		this.allowSkip = allowSkip;
		this.solutionSection = solutionSection;
	}
	
}
