package com.tallezo.velrenor.qbeditor.beans;

import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.dto.ClassDTO;

/**
 * How imported questions are stored: the class that authors them, their privacy, and the group
 * they go into (none, an existing group, or one named after each topic).
 */
public class ImportBean {

	public enum GROUPING { NONE, USE_EXISTING, USE_TOPIC }

	private GROUPING grouping;
	private ClassDTO author;
	private Long groupid;
	private Long parentGroupId;
	private Constants.PRIVACY_LEVEL privacy = Constants.PRIVACY_LEVEL.PRIVATE;
	private boolean deleted = false;

	public ImportBean(GROUPING grouping, ClassDTO author) {
		this.grouping = grouping;
		this.author = author;
	}

	public boolean noGroup() {
		return grouping == GROUPING.NONE;
	}

	public boolean useExisting() {
		return grouping == GROUPING.USE_EXISTING;
	}

	public boolean useTopic() {
		return grouping == GROUPING.USE_TOPIC;
	}

	public ClassDTO getAuthor() {
		return author;
	}

	public Long getGroupid() {
		return groupid;
	}

	public void setGroupid(Long groupid) {
		this.groupid = groupid;
	}

	public Long getParentGroupId() {
		return parentGroupId;
	}

	public void setParentGroupId(Long parentGroupId) {
		this.parentGroupId = parentGroupId;
	}

	public Constants.PRIVACY_LEVEL getPrivacy() {
		return privacy;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
