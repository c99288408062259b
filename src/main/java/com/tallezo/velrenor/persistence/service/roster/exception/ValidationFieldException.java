package com.tallezo.velrenor.persistence.service.roster.exception;

/**
 * A roster line whose fields do not validate.
 */
public class ValidationFieldException extends Exception {

	private static final long serialVersionUID = 1L;
}
