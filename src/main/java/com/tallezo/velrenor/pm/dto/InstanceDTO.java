/*
 * Holds what is known about another instance: its id and uid, base url, name, whether content is
 * published to it and received from it, and who created and last changed the record. getRestUrl is
 * the one derived value.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Another instance of the system that content is shared with.
 */
public class InstanceDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private UUID uid;
	/**
	 * Stored as given; only getRestUrl normalizes it.
	 */
	private String url;
	private String name;
	private boolean publishTo;
	private boolean receiveFrom;
	/**
	 * Dates are kept by reference, so a later change to a passed Date shows here too.
	 */
	private Date created;
	private UUID createdBy;
	private Date modified;
	private UUID modifiedBy;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The root of the instance's REST API, under its url (the application's, as GatewayService.getServerURL gives it). */
	public String getRestUrl() {
		// Trailing slashes are stripped before /rest is added, so x/app and x/app// both give
		// x/app/rest; a null url gives null.
		return url == null ? null : url.replaceAll("/+$", "") + "/rest";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Primitive, so a new record has both flags off until set.
	 */
	public boolean getPublishTo() {
		return publishTo;
	}

	public void setPublishTo(boolean publishTo) {
		this.publishTo = publishTo;
	}

	public boolean getReceiveFrom() {
		return receiveFrom;
	}

	public void setReceiveFrom(boolean receiveFrom) {
		this.receiveFrom = receiveFrom;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public UUID getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UUID createdBy) {
		this.createdBy = createdBy;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public UUID getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UUID modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
}
