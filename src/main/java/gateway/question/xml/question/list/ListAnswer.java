/*
 * Holds a single text; ListAnswerConverter writes it as plain text and reads it back through the
 * constructor.
 */
package gateway.question.xml.question.list;

import java.io.Serializable;

public class ListAnswer implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;

	public ListAnswer() {
	}

	public ListAnswer(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
