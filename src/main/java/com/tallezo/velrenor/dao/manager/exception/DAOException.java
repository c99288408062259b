package com.tallezo.velrenor.dao.manager.exception;

/**
 * A failure of the data access layer, wrapping its cause and telling how grave it is.
 */
public class DAOException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum EXCEPTION_TYPE {
		CRITICAL, CAUTION
	}

	private final EXCEPTION_TYPE type;

	public DAOException(Throwable cause) {
		this(cause, EXCEPTION_TYPE.CRITICAL);
	}

	public DAOException(Throwable cause, EXCEPTION_TYPE type) {
		super(cause);
		this.type = type;
	}

	public EXCEPTION_TYPE getType() {
		return type;
	}
}
