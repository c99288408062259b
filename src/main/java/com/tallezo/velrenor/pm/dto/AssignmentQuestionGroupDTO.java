/*
 * Describes one question group inside an assignment: its name, description, weighting, position
 * and pick count, with an assignment reference that is resolved lazily through BaseDTO.getObject.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;
import java.util.UUID;

/**
 * A question group of an assignment, in its order, with its weighting.
 */
public class AssignmentQuestionGroupDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private AssignmentDTO assignment;
	private String name;
	private String description;
	private int weighting;
	private int orderId;
	/**
	 * pick, weighting and orderId are plain ints with no range checks.
	 */
	private int pick;
	private UUID uid;
	/**
	 * Both UUIDs are nullable and separate from the numeric id.
	 */
	private UUID createdBy;

	public AssignmentQuestionGroupDTO() {
	}

	/**
	 * Fills the content fields only; id stays 0 and uid and createdBy stay null until set.
	 */
	public AssignmentQuestionGroupDTO(AssignmentDTO assignment, String name, String description, int weighting, int orderId, int pick) {
		this.assignment = assignment;
		this.name = name;
		this.description = description;
		this.weighting = weighting;
		this.orderId = orderId;
		this.pick = pick;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public AssignmentDTO getAssignment() {
		// Reassigns the field with what BaseDTO.getObject returns, so later calls reuse that
		// result.
		assignment = (AssignmentDTO) BaseDTO.getObject(assignment);
		return assignment;
	}

	public void setAssignment(AssignmentDTO assignment) {
		// Stores the reference as given; any resolving waits for the next getAssignment call.
		this.assignment = assignment;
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

	public int getWeighting() {
		return weighting;
	}

	public void setWeighting(int weighting) {
		this.weighting = weighting;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getPick() {
		return pick;
	}

	public void setPick(int pick) {
		this.pick = pick;
	}

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
	}

	public UUID getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UUID createdBy) {
		this.createdBy = createdBy;
	}
}
