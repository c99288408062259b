/*
 * Carries one hand-given grade: the value, a comment, when it was changed, who gave it and the
 * answer sheet item it belongs to.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;
import java.util.Date;

/**
 * A grade given by hand to an item of an answer sheet.
 */
public class AnswerSheetItemGradeDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Boxed, so a null grade stays distinct from 0.0.
	 */
	private Double grade;
	private String comment;
	private Date modified;
	private UserDTO userDTO;
	private AnswerSheetItemDTO answerSheetItemDTO;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Double getGrade() {
		return grade;
	}

	public void setGrade(Double grade) {
		this.grade = grade;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * Unlike the lazy getters of other DTOs here, the user and item getters return the stored
	 * reference as is, with no BaseDTO.getObject call.
	 */
	public UserDTO getUserDTO() {
		return userDTO;
	}

	public void setUserDTO(UserDTO userDTO) {
		this.userDTO = userDTO;
	}

	public AnswerSheetItemDTO getAnswerSheetItemDTO() {
		return answerSheetItemDTO;
	}

	public void setAnswerSheetItemDTO(AnswerSheetItemDTO answerSheetItemDTO) {
		this.answerSheetItemDTO = answerSheetItemDTO;
	}
}
