/*
 * Holds text with an optional language and the UID of who last changed it. It is built from plain
 * values or from a SubjectNameDTO, and each field has a getter and a setter.
 */
package gateway.question.xml.name;

import com.tallezo.velrenor.pm.dto.SubjectNameDTO;

import gateway.question.xml.uid.UID;

import java.io.Serializable;

public class Name implements Serializable{

	private static final long serialVersionUID = 1L;
	private String text;
	private String language;
	private UID modifiedBy;
	
	public Name() {
		
	}
	
	public Name(String text) {
		this.text = text;
	}
	public Name(String text, String language, UID modifiedBy) {
		this.text = text;
		// A blank language is left null; otherwise it is stored trimmed, e.g. " en " becomes "en".
		if (language != null && language.trim().length() > 0){
			this.language = language.trim();
		}
		this.modifiedBy = modifiedBy;
	}
	
	public Name(SubjectNameDTO subjNameDTO) {
		this.text = subjNameDTO.getName();
		// Unlike the three-argument constructor, the DTO's language is taken without trimming or a
		// blank check.
		this.language = subjNameDTO.getLanguage();
		// modifiedBy stays null when the DTO gives none.
		if (subjNameDTO.getModifiedBy() != null){
			this.modifiedBy = new UID(subjNameDTO.getModifiedBy());
		}
	}
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public UID getModifiedBy() {
		return modifiedBy;
	}
	public void setModifiedBy(UID modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

}
