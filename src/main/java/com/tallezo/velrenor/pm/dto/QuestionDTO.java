package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One revision of a question, as stored; the current revision has no latest revision id.
 */
public class QuestionDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String mode;
	private String modeDescription;
	private String questionText;
	private String questionFields;
	private String algorithm;
	private String description;
	private String hint;
	private String comment;
	private String info;
	private String solution;
	private String annotation;
	private String tags;
	private String shortName;
	private String language;
	private ClassDTO author;
	private Date created;
	private Date lastModified;
	private boolean deleted;
	private boolean attributeAuthor;
	/** False unless set, as a question without the setting reads (Question.load unboxes it). */
	private Boolean allowRepublish = Boolean.FALSE;
	/** 0 unless set, as a question without a difficulty reads (Question.load unboxes it). */
	private Double difficulty = 0.0;
	private QuestionDTO latestRevision;
	private UUID uid;
	private UUID modifiedBy;
	private UUID revision;
	private UUID school;
	private PRIVACY_LEVEL privacy;
	private List<HintDTO> hints;
	private List<QuestionGroupDTO> groups = new ArrayList<QuestionGroupDTO>();
	private Long latestRevisionId;
	private QuestionHeaderDTO questionHeader;

	/**
	 * Returns the id of the revision that replaced this one; null for the current revision.
	 */
	public Long getLatestRevisionId() {
		return latestRevisionId;
	}

	/**
	 * Sets the id of the revision that replaced this one; null or 0 for the current revision.
	 */
	public void setLatestRevisionId(Long latestRevisionId) {
		this.latestRevisionId = latestRevisionId == null || latestRevisionId.longValue() == 0 ? null : latestRevisionId;
	}

	/**
	 * Returns the header of this question: the stored one of its uid, loaded the first time it is
	 * read and named after this revision (a new revision's save stores it so), else one made from
	 * this revision.
	 */
	public QuestionHeaderDTO getQuestionHeader() {
		if (questionHeader == null && uid != null) {
			try {
				questionHeader = ServiceFactory.questionHeaderService().getQuestionHeader(uid);
				if (questionHeader != null && name != null) {
					questionHeader.setName(name);
				}
			} catch (ServiceProviderException e) {
				throw new IllegalStateException("Cannot load the header of question " + uid, e);
			}
		}
		if (questionHeader == null) {
			questionHeader = new QuestionHeaderDTO();
			questionHeader.setUid(uid);
			questionHeader.setClassId(getAuthorId());
			questionHeader.setName(name);
			questionHeader.setPrivacy(privacy);
			questionHeader.setDeleted(deleted);
			questionHeader.setCurrentRevision(this);
		}
		return questionHeader;
	}

	public void setQuestionHeader(QuestionHeaderDTO questionHeader) {
		this.questionHeader = questionHeader;
	}

	/**
	 * Makes the header this question's: the header gets a new uid if it has none, and this
	 * question takes that uid, and gives the header its name, privacy and itself as current revision;
	 * the header is then saved.
	 */
	public void createQuestionHeader(QuestionHeaderDTO header) throws ServiceProviderException {
		if (header.getUid() == null) {
			header.setUid(UUID.randomUUID());
		}
		uid = header.getUid();
		header.setName(name);
		header.setPrivacy(privacy);
		header.setDeleted(deleted);
		header.setCurrentRevision(this);
		questionHeader = header;
		ServiceFactory.questionHeaderService().save(header);
	}

	/**
	 * Points the references to the import folder of one question uid ("ImportedQuestions/<uid>")
	 * in the texts of this question and its hints at the folder of another uid.
	 */
	public void updateUidFolderRefs(UUID fromUid, UUID toUid) {
		String from = "ImportedQuestions/" + fromUid;
		String to = "ImportedQuestions/" + toUid;
		questionText = replace(questionText, from, to);
		questionFields = replace(questionFields, from, to);
		algorithm = replace(algorithm, from, to);
		description = replace(description, from, to);
		hint = replace(hint, from, to);
		comment = replace(comment, from, to);
		info = replace(info, from, to);
		solution = replace(solution, from, to);
		annotation = replace(annotation, from, to);
		for (HintDTO h : getHints()) {
			h.setHint(replace(h.getHint(), from, to));
		}
	}

	private static String replace(String text, String from, String to) {
		return text == null ? null : text.replace(from, to);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/** The name set on this revision, else its header's (rows read back carry it only there). */
	public String getName() {
		return name != null || uid == null ? name : getQuestionHeader().getName();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getModeDescription() {
		return modeDescription;
	}

	public void setModeDescription(String modeDescription) {
		this.modeDescription = modeDescription;
	}

	public String getQuestionText() {
		return questionText;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public String getQuestionFields() {
		return questionFields;
	}

	public void setQuestionFields(String questionFields) {
		this.questionFields = questionFields;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getSolution() {
		return solution;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}



	public ClassDTO getAuthor() {
		author = (ClassDTO) BaseDTO.getObject(author);
		return author;
	}

	public void setAuthor(ClassDTO author) {
		this.author = author;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isAttributeAuthor() {
		return attributeAuthor;
	}

	public void setAttributeAuthor(boolean attributeAuthor) {
		this.attributeAuthor = attributeAuthor;
	}

	public Boolean getAllowRepublish() {
		return allowRepublish;
	}

	public void setAllowRepublish(Boolean allowRepublish) {
		this.allowRepublish = allowRepublish;
	}

	public Double getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(Double difficulty) {
		this.difficulty = difficulty;
	}

	public QuestionDTO getLatestRevision() {
		return latestRevision;
	}

	public void setLatestRevision(QuestionDTO latestRevision) {
		this.latestRevision = latestRevision;
	}

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
	}

	public UUID getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UUID modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public UUID getRevision() {
		return revision;
	}

	public void setRevision(UUID revision) {
		this.revision = revision;
	}

	public UUID getSchool() {
		return school;
	}

	public void setSchool(UUID school) {
		this.school = school;
	}

	public PRIVACY_LEVEL getPrivacy() {
		return privacy;
	}

	public void setPrivacy(PRIVACY_LEVEL privacy) {
		this.privacy = privacy;
	}

	/**
	 * Returns the hints, loaded by the question's id the first time they are read.
	 */
	public List<HintDTO> getHints() {
		if (hints == null) {
			try {
				hints = id > 0 ? ServiceFactory.hintService().findByQuestionId(id) : new ArrayList<HintDTO>();
			} catch (ServiceProviderException e) {
				throw new IllegalStateException("Cannot load the hints of question " + id, e);
			}
		}
		return hints;
	}

	public void setHints(List<HintDTO> hints) {
		this.hints = hints;
	}

	public List<QuestionGroupDTO> getGroups() {
		return groups;
	}

	public void setGroups(List<QuestionGroupDTO> groups) {
		this.groups = groups;
	}

	/**
	 * The same question (same uid, of whichever revision), as a course module holds one entry a
	 * uid; without a uid the same stored revision (same id); an unsaved question is only itself.
	 */
	@Override
	public boolean equals(Object that) {
		return this == that || (that instanceof QuestionDTO && (uid != null ? uid.equals(((QuestionDTO) that).uid)
				: id > 0 && id == ((QuestionDTO) that).id));
	}

	@Override
	public int hashCode() {
		return uid != null ? uid.hashCode() : id > 0 ? Long.hashCode(id) : System.identityHashCode(this);
	}

	/** The id of the author; 0 without one. */
	public long getAuthorId() {
		return author == null ? 0 : author.getId();
	}

	/** Refers to the author by its id only; it is loaded when it is read. */
	public void setAuthorId(long authorId) {
		author = new ClassDTO();
		author.setObjectId(authorId);
	}
}
