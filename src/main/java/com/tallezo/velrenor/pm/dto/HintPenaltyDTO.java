package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;
import java.util.Date;

/**
 * The penalty a student took for viewing a hint of a question of an answer sheet.
 */
public class HintPenaltyDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private HintDTO hintDTO;
	private double penalty;
	private Date modified;
	private AnswerSheetItemDTO answerSheetItemDTO;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}



	public HintDTO getHintDTO() {
		hintDTO = (HintDTO) BaseDTO.getObject(hintDTO);
		return hintDTO;
	}

	public void setHintDTO(HintDTO hintDTO) {
		this.hintDTO = hintDTO;
	}

	/** The penalty of the hint when one is set, else the penalty set here. */
	public double getPenalty() {
		HintDTO hint = getHintDTO();
		return hint != null && hint.getPenalty() != null ? hint.getPenalty() : penalty;
	}

	public void setPenalty(double penalty) {
		this.penalty = penalty;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public AnswerSheetItemDTO getAnswerSheetItemDTO() {
		return answerSheetItemDTO;
	}

	public void setAnswerSheetItemDTO(AnswerSheetItemDTO answerSheetItemDTO) {
		this.answerSheetItemDTO = answerSheetItemDTO;
	}

	/** The id of the hintDTO; 0 without one. */
	public long getHintId() {
		return hintDTO == null ? 0 : hintDTO.getId();
	}

	/** Refers to the hintDTO by its id only; it is loaded when it is read. */
	public void setHintId(long hintId) {
		hintDTO = new HintDTO();
		hintDTO.setObjectId(hintId);
	}
}
