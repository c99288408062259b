/*
 * Holds an answer either as one regular string or, for numeric questions, as a number with
 * optional units.
 */
package gateway.question.xml.question.answer;

import java.io.Serializable;
import java.util.Vector;

public class Answer implements Serializable{

	private static final long serialVersionUID = 1L;
	private String regularAnswer;
	private String numericComponent;
	private String unitsComponent;
	
	public Answer() {
		
	}
	
	public Answer(String val) {
		this.regularAnswer = val;
	}
	
	public Answer(String qType, Vector<Object> answerComponents){
		// Only a "numeric" type, in any case, sets fields. For example, ["9.8", "m/s"] gives
		// number "9.8" and units "m/s", while a one-element list sets no units.
		if (qType.toLowerCase().equals("numeric")) {
			this.numericComponent = (String)answerComponents.get(0);
			if (answerComponents.size() == 2) {
				this.unitsComponent = (String)answerComponents.get(1);
			}
		} 
	}
	
	public String getRegularAnswer() {
		return regularAnswer;
	}

	public String getNumericComponent() {
		return numericComponent;
	}

	public String getUnitsComponent() {
		return unitsComponent;
	}

}
