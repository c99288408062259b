/*
 * Holds one text that ListCreditConverter writes as plain text; the no-argument constructor leaves
 * it null.
 */
package gateway.question.xml.question.list;

import java.io.Serializable;

public class ListCredit implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;

	public ListCredit() {
	}

	public ListCredit(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
