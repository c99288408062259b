package com.tallezo.velrenor.ldap;

/**
 * The LDAP configuration could not be loaded or used.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Exception cause) {
        super(cause);
    }
}
