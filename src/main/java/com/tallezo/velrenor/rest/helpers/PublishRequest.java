package com.tallezo.velrenor.rest.helpers;

import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Class PublishRequest is used in POST of publish operation. It contains the information about 
 * the requested file, target class, etc.
 */
@XmlRootElement
public class PublishRequest {
	private String downloadUrl;	/** The URL to download the file from */
	private UUID instanceUid;	/** The instance uid published from */
	private String className;	/** The human-readable class name to publish to */
	private UUID classUid;		/** The class uid to publish to */
	private String instanceUrl;	/** The instance URL published from */
	private String instanceName;/** The human-readable instance name published from */

	/**
	 * Gets the download URL.
	 *
	 * @return the downloadUrl
	 */
	public String getDownloadUrl() {
		return downloadUrl;
	}

	/**
	 * Sets the download URL.
	 *
	 * @param downloadUrl the downloadUrl to set
	 */
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = removeTrailingSlash(downloadUrl);
	}

	/**
	 * Gets the instance UID publishing from.
	 *
	 * @return the instanceUid
	 */
	public UUID getInstanceUid() {
		return instanceUid;
	}

	/**
	 * Sets the instance UID publishing from.
	 *
	 * @param instanceUid the instanceUid to set
	 */
	public void setInstanceUid(UUID instanceUid) {
		this.instanceUid = instanceUid;
	}

	/**
	 * Gets the class name.
	 *
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Sets the class name.
	 *
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Gets the class UID.
	 *
	 * @return the classUid
	 */
	public UUID getClassUid() {
		return classUid;
	}

	/**
	 * Sets the class UID.
	 *
	 * @param classUid the classUid to set
	 */
	public void setClassUid(UUID classUid) {
		this.classUid = classUid;
	}
	
	/**
	 * Gets the instance URL.
	 *
	 * @return the instanceUrl
	 */
	public String getInstanceUrl() {
		return instanceUrl;
	}

	/**
	 * Sets the instance URL.
	 *
	 * @param instanceUrl the instanceUrl to set
	 */
	public void setInstanceUrl(String instanceUrl) {
		this.instanceUrl = removeTrailingSlash(instanceUrl);
	}

	/**
	 * Gets the instance name.
	 *
	 * @return the instanceName
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * Sets the instance name.
	 *
	 * @param instanceName the instanceName to set
	 */
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}
	
	/**
	 * Removes the trailing slash.
	 *
	 * @param input the input
	 * @return the input string without a trailing slash
	 */
	private static String removeTrailingSlash(String input){
		if(input == null || input.isEmpty()){
			return input;
		}
		String urlString = input.toString();
		if(urlString.charAt(urlString.length()-1) == '/'){
			return urlString.substring(0, urlString.length() - 1);
		}
		else{
			return input;
		}
	}	
}
