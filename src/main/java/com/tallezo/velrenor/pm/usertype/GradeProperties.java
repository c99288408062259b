package com.tallezo.velrenor.pm.usertype;

import java.io.Serializable;

/**
 * The grading properties of a test record as the bytes stored in its column.
 */
public class GradeProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] bytes;

	public GradeProperties(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
