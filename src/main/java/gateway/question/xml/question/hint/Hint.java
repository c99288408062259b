/*
 * Holds one hint of a question: its text, name, description and penalty, all kept as strings. It
 * can be built from plain values or copied from a HintDTO.
 */
package gateway.question.xml.question.hint;

import com.tallezo.velrenor.pm.dto.HintDTO;

import java.io.Serializable;

/**
 * One hint of a question. It has no converter: its field names are its XML element names.
 */
public class Hint implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;
	private String name;
	private String description;
	private String penalty;

	public Hint() {
	}

	public Hint(String text, String name, String description, String penalty) {
		this.text = text;
		this.name = name;
		this.description = description;
		this.penalty = penalty;
	}

	/**
	 * The penalty is converted to a string with String.valueOf, and a null penalty stays null.
	 */
	public Hint(HintDTO hintDTO) {
		this(hintDTO.getHint(), hintDTO.getName(), hintDTO.getDescription(),
				hintDTO.getPenalty() == null ? null : String.valueOf(hintDTO.getPenalty()));
	}

	public String getText() {
		return text;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getPenalty() {
		return penalty;
	}

}
