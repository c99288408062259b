/*
 * Holds one question group and keeps two links in step: the parent, held both as an id and as a
 * group object that is loaded lazily, and the creator, held as a ClassDTO reference. setParent and
 * setParentId keep parentId matching any cached parent. getParent fills that cache from the
 * question group service when only the id is known. The creator goes through BaseDTO.getObject on
 * each read, and setCreatorId stores a new ClassDTO with only its object id set.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import com.tallezo.velrenor.pm.dto.base.ITrackedObject;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A group (folder) of questions, owned by a class, within a parent group.
 */
public class QuestionGroupDTO extends BaseDTO implements Serializable, ITrackedObject {

	private static final long serialVersionUID = 1L;

	private long id;
	private UUID uid;
	private String name;
	private String description;
	private ClassDTO creator;
	private Long parentId;
	private QuestionGroupDTO parent;
	private PRIVACY_LEVEL privacy;
	private Date created;
	private Date lastPublished;
	private UUID createdBy;
	private UUID modifiedBy;
	private UUID clonedFrom;
	private int count;
	private String availableShortName;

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
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ClassDTO getCreator() {
		// The stored creator is replaced by whatever BaseDTO.getObject returns, so later reads get
		// that object. getCreatorId reads creator.getId() from the field directly and skips this
		// step.
		creator = (ClassDTO) BaseDTO.getObject(creator);
		return creator;
	}

	public void setCreator(ClassDTO creator) {
		this.creator = creator;
	}



	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		// Drops a cached parent when the new id is null or differs from that parent's id, so
		// getParent never returns a group that no longer matches. For example, with group 7
		// cached, setParentId(9) clears it and the next getParent loads group 9, while
		// setParentId(7) keeps it.
		if (parent != null && (parentId == null || parentId.longValue() != parent.getId())) {
			parent = null;
		}
		this.parentId = parentId;
	}

	/**
	 * Returns the parent group, loaded by its id the first time it is read; null for a top group.
	 */
	public QuestionGroupDTO getParent() {
		// Loads only when nothing is cached and the id is above zero. A null, zero or negative id
		// returns null without any service call.
		if (parent == null && parentId != null && parentId.longValue() > 0) {
			try {
				parent = ServiceFactory.questionGroupService().getGroup(parentId.longValue());
			} catch (ServiceProviderException e) {
				// The checked service failure is rethrown unchecked, so callers of the getter need
				// not declare it. The cache stays null, so the next call tries the load again.
				throw new IllegalStateException("Cannot load question group " + parentId, e);
			}
		}
		return parent;
	}

	public void setParent(QuestionGroupDTO parent) {
		this.parent = parent;
		// Takes the id from the given group so that id and object agree, and a null parent also
		// clears the id.
		this.parentId = parent == null ? null : Long.valueOf(parent.getId());
	}

	public PRIVACY_LEVEL getPrivacy() {
		return privacy;
	}

	public void setPrivacy(PRIVACY_LEVEL privacy) {
		this.privacy = privacy;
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

	public UUID getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UUID createdBy) {
		this.createdBy = createdBy;
	}

	public UUID getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UUID modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public UUID getClonedFrom() {
		return clonedFrom;
	}

	public void setClonedFrom(UUID clonedFrom) {
		this.clonedFrom = clonedFrom;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getAvailableShortName() {
		return availableShortName;
	}

	public void setAvailableShortName(String availableShortName) {
		this.availableShortName = availableShortName;
	}

	/** The id of the creator; 0 without one. */
	public long getCreatorId() {
		return creator == null ? 0 : creator.getId();
	}

	/** Refers to the creator by its id only; it is loaded when it is read. */
	public void setCreatorId(long creatorId) {
		// Replaces any creator already held, even one that was loaded, with a bare reference.
		creator = new ClassDTO();
		creator.setObjectId(creatorId);
	}
}
