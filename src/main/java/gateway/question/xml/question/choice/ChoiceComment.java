/*
 * Holds a single comment text that ChoiceCommentConverter writes as plain text, a null text as
 * empty.
 */
package gateway.question.xml.question.choice;

import java.io.Serializable;

public class ChoiceComment implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;

	public ChoiceComment() {
	}

	public ChoiceComment(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
