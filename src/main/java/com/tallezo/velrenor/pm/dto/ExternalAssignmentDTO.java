/*
 * Holds an assignment kept outside the system: its id, class id, name and an optional rubric id,
 * with plain accessors.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;

/**
 * An assignment done outside the system and graded here.
 */
public class ExternalAssignmentDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long classId;
	private String name;
	/**
	 * Boxed, so it can be null, unlike the primitive ids that default to 0.
	 */
	private Long rubricId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public Long getRubricId() {
		return rubricId;
	}

	public void setRubricId(Long rubricId) {
		this.rubricId = rubricId;
	}
}
