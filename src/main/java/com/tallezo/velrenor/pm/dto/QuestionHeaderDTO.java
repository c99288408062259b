/*
 * Holds the data shared by a question's revisions and caches the current revision.
 * getCurrentRevision asks the question service for it by uid on the first read and keeps the
 * result. setCurrentRevision can supply the revision in advance, which avoids the service call.
 * The other members are plain fields with no checks.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The header shared by the revisions of a question: its uid, owner class and privacy, with the current revision.
 */
public class QuestionHeaderDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private UUID uid;
	private long classId;
	private String name;
	private PRIVACY_LEVEL privacy;
	private boolean deleted;
	private Date created;
	private Date lastPublished;
	private UUID modifiedBy;
	private UUID clonedFromUid;
	private QuestionDTO currentRevision;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		// Any cached current revision is kept when the uid changes.
		this.uid = uid;
	}

	public long getClassId() {
		return classId;
	}

	public void setClassId(long classId) {
		this.classId = classId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PRIVACY_LEVEL getPrivacy() {
		return privacy;
	}

	public void setPrivacy(PRIVACY_LEVEL privacy) {
		this.privacy = privacy;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getLastPublished() {
		return lastPublished;
	}

	public void setLastPublished(Date lastPublished) {
		this.lastPublished = lastPublished;
	}

	public UUID getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UUID modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public UUID getClonedFromUid() {
		return clonedFromUid;
	}

	public void setClonedFromUid(UUID clonedFromUid) {
		this.clonedFromUid = clonedFromUid;
	}

	/**
	 * Returns the current revision, loaded by the uid the first time it is read. Left out of the
	 * JSON: the revision's header refers back to it.
	 */
	@XmlTransient
	public QuestionDTO getCurrentRevision() throws ServiceProviderException {
		// Loads only when nothing is cached and a uid is set, and returns null without a uid. If
		// the service returns null, the field stays null and the next call asks again. Unlike the
		// getters in the group and record classes, a ServiceProviderException reaches the caller
		// unchanged.
		if (currentRevision == null && uid != null) {
			currentRevision = ServiceFactory.questionService().getCurrentRevision(uid);
		}
		return currentRevision;
	}

	/**
	 * A revision set here is returned by later reads without a service call. Setting null lets the
	 * next read load it again, as long as a uid is set.
	 */
	public void setCurrentRevision(QuestionDTO currentRevision) {
		this.currentRevision = currentRevision;
	}
}
