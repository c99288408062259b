/*
 * Holds a single text that ChoiceConverter writes out as plain text, a null text as empty.
 */
package gateway.question.xml.question.choice;

import java.io.Serializable;

public class Choice implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;

	public Choice() {
	}

	public Choice(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
