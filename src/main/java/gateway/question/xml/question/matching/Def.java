/*
 * Holds a single definition text used by Match, set only through its constructor.
 */
package gateway.question.xml.question.matching;

import java.io.Serializable;

public class Def implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;

	public Def() {
		
	}
	
	public Def(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
}
