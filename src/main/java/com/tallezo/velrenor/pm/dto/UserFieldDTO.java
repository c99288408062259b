/*
 * Holds the id and name of an extra profile field. Through BaseDTO, setObjectId can turn it into a
 * key-only stub, and BaseDTO.getObject returns such a stub unchanged because it has no loader for
 * this type.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;

/**
 * An extra field of the user profiles.
 */
public class UserFieldDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;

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
}
