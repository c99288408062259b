package com.tallezo.velrenor.persistence.service.question;

import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;

/**
 * What a question search looks for: the classes, privacy, group, language, difficulty, type,
 * info field text and search term it is narrowed to (null means any), and whether deleted
 * questions are wanted. The question header service runs it.
 */
public class QuestionSearcher {

	private Long[] classId;

	private boolean deleted;

	private Double difficulty;

	private String infoFieldValues;

	private String language;

	private QuestionGroupDTO questionGroup;

	private String questionType;

	private String searchTerm;

	private Constants.PRIVACY_LEVEL privacy;

	public Long[] getClassId() {
		return classId;
	}

	public void setClassId(Long[] classId) {
		this.classId = classId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Double getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(Double difficulty) {
		this.difficulty = difficulty;
	}

	public String getInfoFieldValues() {
		return infoFieldValues;
	}

	public void setInfoFieldValues(String infoFieldValues) {
		this.infoFieldValues = infoFieldValues;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public QuestionGroupDTO getQuestionGroup() {
		return questionGroup;
	}

	public void setQuestionGroup(QuestionGroupDTO questionGroup) {
		this.questionGroup = questionGroup;
	}

	public String getQuestionType() {
		return questionType;
	}

	public void setQuestionType(String questionType) {
		this.questionType = questionType;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public Constants.PRIVACY_LEVEL getPrivacy() {
		return privacy;
	}

	public void setPrivacy(Constants.PRIVACY_LEVEL privacy) {
		this.privacy = privacy;
	}

}
