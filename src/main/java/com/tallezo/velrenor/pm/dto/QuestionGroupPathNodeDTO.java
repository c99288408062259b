/*
 * Carries a question group's path as five parallel arrays, where the same index in each array
 * refers to the same level. The setters store the given arrays as they are and do not check that
 * their lengths match.
 */
package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;

/**
 * The path of a question group from its top group down: ids, names, short names, descriptions and weights, one per level.
 */
public class QuestionGroupPathNodeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long[] path;
	private String[] pathName;
	private String[] pathShortName;
	private String[] pathDescription;
	private long[] pathWeight;

	public long[] getPath() {
		return path;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show through getPath.
	 */
	public void setPath(long[] path) {
		this.path = path;
	}

	public String[] getPathName() {
		return pathName;
	}

	public void setPathName(String[] pathName) {
		this.pathName = pathName;
	}

	public String[] getPathShortName() {
		return pathShortName;
	}

	public void setPathShortName(String[] pathShortName) {
		this.pathShortName = pathShortName;
	}

	public String[] getPathDescription() {
		return pathDescription;
	}

	public void setPathDescription(String[] pathDescription) {
		this.pathDescription = pathDescription;
	}

	public long[] getPathWeight() {
		return pathWeight;
	}

	public void setPathWeight(long[] pathWeight) {
		this.pathWeight = pathWeight;
	}
}
