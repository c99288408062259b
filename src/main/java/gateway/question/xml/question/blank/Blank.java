/*
 * Holds a blank's text and an optional grader string; the text is fixed at construction, while the
 * grader can be set later.
 */
package gateway.question.xml.question.blank;

import java.io.Serializable;

public class Blank implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;
	private String grader;
	
	public Blank() {
		
	}
	
	public Blank(String text) {
		this.text = text;
	}
	
	public Blank(String text, String grader) {
		this.text = text;
		this.grader = grader;
	}
	
	public String getText() {
		return text;
	}
	public String getGrader() {
		return grader;
	}

	public void setGrader(String grader) {
		this.grader = grader;
	}

}
