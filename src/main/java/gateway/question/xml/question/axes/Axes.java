/*
 * Holds axes text plus optional labeled and background strings. There are no setters, so values
 * come only from the overloaded constructors, and any value a constructor omits stays null.
 */
package gateway.question.xml.question.axes;

import java.io.Serializable;

public class Axes implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;
	private String labeled;
	private String background;
	
	public Axes() {

	}
	
	public Axes(String text) {
		this.text = text;
	}
	
	public Axes(String text, String labeled) {
		this.text = text;
		this.labeled = labeled;
	}
	
	public Axes(String text, String labeled, String background) {
		this.text = text;
		this.labeled = labeled;
		this.background = background;
	}

	public String getText() {
		return text;
	}

	public String getLabeled() {
		return labeled;
	}

	public String getBackground() {
		return background;
	}
	
}
