package com.tallezo.velrenor.rest.helpers;

import com.tallezo.velrenor.pm.Constants;

import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of a POST to groups/{uid}/privacy or questions/{uid}/privacy: the group or question,
 * its new privacy level and, for a group, whether its subgroups change too.
 */
@XmlRootElement
public class PrivacyChangeRequest {
	private UUID groupUid;
	private UUID questionUid;
	private Constants.PRIVACY_LEVEL newPrivacy;
	private boolean updateChildren;

	public UUID getGroupUid() {
		return groupUid;
	}

	public void setGroupUid(UUID groupUid) {
		this.groupUid = groupUid;
	}

	public UUID getQuestionUid() {
		return questionUid;
	}

	public void setQuestionUid(UUID questionUid) {
		this.questionUid = questionUid;
	}

	public Constants.PRIVACY_LEVEL getNewPrivacy() {
		return newPrivacy;
	}

	public void setNewPrivacy(Constants.PRIVACY_LEVEL newPrivacy) {
		this.newPrivacy = newPrivacy;
	}

	public boolean getUpdateChildren() {
		return updateChildren;
	}

	public void setUpdateChildren(boolean updateChildren) {
		this.updateChildren = updateChildren;
	}
}
