/*
 * Holds display text and an optional permute string; the text comes only from a constructor, while
 * permute can also be changed through its setter.
 */
package gateway.question.xml.question.display;

import java.io.Serializable;

public class Display implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;
	private String permute;
	
	public Display() {
		
	}
	
	public Display(String text) {
		this.text = text;
	}
	
	public Display(String text, String permute) {
		this.text = text;
		this.permute = permute;
	}
	
	public String getText() {
		return text;
	}
	public String getPermute() {
		return permute;
	}
	public void setPermute(String permute) {
		this.permute = permute;
	}
}
