package com.tallezo.velrenor.pm.dto.base;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.HintDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;

import java.io.Serializable;

/**
 * Base of the persistent objects. An object that refers to another may hold only its key: such a
 * stub is made by setObjectId and loaded by getObject the first time it is read.
 */
public abstract class BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** True while the object holds only its key. */
	private boolean stub = false;

	public abstract long getId();

	public abstract void setId(long id);

	/**
	 * Sets the key only; the rest is loaded by getObject when it is read.
	 */
	public void setObjectId(long id) {
		setId(id);
		stub = true;
	}

	/**
	 * Returns the object itself, or, for a stub with a key, the object loaded by that key (the stub
	 * when no object has it).
	 */
	public static Object getObject(BaseDTO dto) {
		if (dto == null || !dto.stub) {
			return dto;
		}
		long id = dto.getId();
		if (id <= 0) {
			return dto;
		}
		try {
			Object loaded;
			if (dto instanceof UserDTO) {
				loaded = ServiceFactory.profileService().findProfileById(id);
			} else if (dto instanceof ClassDTO) {
				loaded = ServiceFactory.classesService().findByID(id);
			} else if (dto instanceof RolePrivilegesDTO) {
				loaded = ServiceFactory.rolePrivilegesService().findById(id);
			} else if (dto instanceof AssignmentDTO) {
				loaded = ServiceFactory.assignmentService().findById(id);
			} else if (dto instanceof TestRecordDTO) {
				loaded = ServiceFactory.testRecordService().findByTheId(id);
			} else if (dto instanceof HintDTO) {
				loaded = ServiceFactory.hintService().findByTheId(id);
			} else {
				return dto;
			}
			return loaded == null ? dto : loaded;
		} catch (ServiceProviderException e) {
			throw new IllegalStateException("Cannot load " + dto.getClass().getSimpleName() + " " + id, e);
		}
	}

	/**
	 * Returns the text without its leading and trailing blanks; null stays null.
	 */
	protected static String trimIfNotNull(String text) {
		return text == null ? null : text.trim();
	}
}
