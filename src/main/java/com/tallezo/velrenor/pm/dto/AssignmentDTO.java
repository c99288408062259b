/*
 * Holds one assignment's row data and its class, reached through a lazily resolved ClassDTO
 * reference. setClassId puts a placeholder holding only an object id; getClassDTO hands that field
 * to BaseDTO.getObject and keeps what comes back, while getClassId reads the field directly.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import com.tallezo.velrenor.pm.dto.base.ITrackedObject;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * An assignment of a class.
 */
public class AssignmentDTO extends BaseDTO implements Serializable, ITrackedObject {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String shortName;
	private String description;
	/**
	 * uid and modifiedBy are nullable UUIDs, kept apart from the numeric id.
	 */
	private UUID uid;
	private Date modified;
	private UUID modifiedBy;
	private boolean adaptive;
	private ClassDTO classDTO;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}



	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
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

	public boolean isAdaptive() {
		return adaptive;
	}

	public void setAdaptive(boolean adaptive) {
		this.adaptive = adaptive;
	}

	public ClassDTO getClassDTO() {
		// Reassigns the field from BaseDTO.getObject so the result is kept and later reads reuse
		// it.
		classDTO = (ClassDTO) BaseDTO.getObject(classDTO);
		return classDTO;
	}

	public void setClassDTO(ClassDTO classDTO) {
		this.classDTO = classDTO;
	}

	/** The id of the classDTO; 0 without one. */
	public long getClassId() {
		// Reads the field directly, so it does not go through BaseDTO.getObject.
		return classDTO == null ? 0 : classDTO.getId();
	}

	/** Refers to the classDTO by its id only; it is loaded when it is read. */
	public void setClassId(long classId) {
		// Discards any ClassDTO already set and puts a new one carrying only the object id.
		classDTO = new ClassDTO();
		classDTO.setObjectId(classId);
	}
}
