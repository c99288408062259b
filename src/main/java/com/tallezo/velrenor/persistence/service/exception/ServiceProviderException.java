/*
 * Carries a service failure with a severity and an optional code. Only the four-argument
 * constructor sets them, so the other constructors leave type at CRITICAL and code null.
 */
package com.tallezo.velrenor.persistence.service.exception;

/**
 * A failure of a service provider, with how grave it is and, where known, what caused it.
 */
public class ServiceProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum EXCEPTION_TYPE {
		CRITICAL, CAUTION
	}

	public enum EXCEPTION_CODE {
		ERROR_ARGUMENTS
	}

	/**
	 * Because of this default, wrapping a DAOException with the cause-only constructor, as the
	 * providers do, reports CRITICAL.
	 */
	private EXCEPTION_TYPE type = EXCEPTION_TYPE.CRITICAL;
	private EXCEPTION_CODE code;

	public ServiceProviderException(Throwable cause) {
		super(cause);
	}

	public ServiceProviderException(String message) {
		super(message);
	}

	public ServiceProviderException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceProviderException(String message, EXCEPTION_TYPE type, EXCEPTION_CODE code) {
		super(message);
		this.type = type;
		this.code = code;
	}

	public EXCEPTION_TYPE getType() {
		return type;
	}

	public EXCEPTION_CODE getCode() {
		return code;
	}
}
