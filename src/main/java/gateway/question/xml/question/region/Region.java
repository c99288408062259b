/*
 * Holds a single region text, set only through its constructor; the default constructor leaves it
 * null.
 */
package gateway.question.xml.question.region;

import java.io.Serializable;

public class Region implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;
	
	public Region() { 
		
	}
	
	public Region(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
