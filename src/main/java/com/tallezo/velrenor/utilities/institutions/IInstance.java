package com.tallezo.velrenor.utilities.institutions;

import java.util.Date;
import java.util.UUID;

/**
 * An instance record: a numeric id plus a UUID, a name and url, when it was created and modified
 * and by whose UUID, and the publish-to and receive-from flags. The flags are boxed Booleans, so
 * they can be null and a caller must check before unboxing.
 */
public interface IInstance {

	/**
	 * Gets the ID of the instance
	 * @return
	 */
	public long getId();
	/**
	 * Sets the id of the instance
	 * @param id
	 */
	public void setId(long id);

	/**
	 * Gets the uid of the instance
	 * @return
	 */
	public UUID getUid();
	/**
	 * Sets the uid of the instance
	 * @param uid
	 */
	public void setUid(UUID uid);

	/**
	 * Gets the url of the instance
	 * @return
	 */
	public String getUrl();
	/**
	 * Sets the url of the instance
	 * @param url
	 */
	public void setUrl(String url);

	/**
	 * Gets the Name of the instance
	 * @return
	 */
	public String getName();
	/**
	 * Sets the Name of the instance
	 * @param name
	 */
	public void setName(String name);

	/**
	 * Gets the created of the instance
	 * @return
	 */
	public Date getCreated();

	/**
	 * Gets the modified of the instance
	 * @return
	 */
	public Date getModified();

	/**
	 * Sets the modified attribute for the instance
	 * @param modified
	 */
	public void setModified(Date modified);

	/***
	 * Sets the created attribute for the instance
	 * @param created 
	 */
	public void setCreated(Date created);

	/**
	 * Gets the created by uid for the instance
	 * @return
	 */
	public UUID getCreatedBy();

	/**
	 * Gets the modified by uid for the instance
	 * @return
	 */
	public UUID getModifiedBy();

	/***
	 * sets the created by uid for the instance
	 * @param createdBy
	 */
	public void setCreatedBy(UUID createdBy);

	/**
	 * Sets the modified by uid for the instance
	 * @param modifiedBy
	 */
	public void setModifiedBy(UUID modifiedBy);

	/***
	 * Is the instance published to
	 * @return
	 */
	public Boolean getPublishTo();

	/**
	 * is the instance receiving from
	 * @return
	 */
	public Boolean getReceiveFrom();

	/**
	 * Sets whether the instance is published to.
	 * @param publishTo
	 */
	public void setPublishTo(Boolean publishTo);
	/**
	 * Sets whether the instance is receiving from
	 * @param receiveFrom
	 */
	public void setReceiveFrom(Boolean receiveFrom);


}
