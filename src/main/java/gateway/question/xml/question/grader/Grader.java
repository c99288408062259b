/*
 * Holds grading settings chosen by question type: a grader class with optional parameters for
 * applet questions, or a text-match string for list questions.
 */
package gateway.question.xml.question.grader;

import gateway.question.xml.question.param.Param;

import java.io.Serializable;
import java.util.Vector;

public class Grader implements Serializable{

	private static final long serialVersionUID = 1L;
	private String textMatch;
	private String graderClass;
	private Vector<Param> graderParams;
	
	public Grader() {
		
	}
	
	public Grader(String qType, String val) {
		
		// Types other than applet or list, compared case-insensitively, leave every field null.
		if (qType.toLowerCase().equals("applet")){
			this.graderClass = val;
		} else if (qType.toLowerCase().equals("list")) {
			this.textMatch = val;
		}
	}
	

	
	public Grader(String qType, String val, Vector<Param>params) {
		
		// Only applet types use this overload; for any other type, val and params are both
		// dropped.
		if (qType.toLowerCase().equals("applet")){
			this.graderClass = val;
			this.graderParams = params;
		} 
	}
	public String getTextMatch() {
		return textMatch;
	}
	public String getGraderClass() {
		return graderClass;
	}

	public Vector<Param> getGraderParams() {
		return graderParams;
	}

	public void setGraderParams(Vector<Param> graderParams) {
		this.graderParams = graderParams;
	}
}
