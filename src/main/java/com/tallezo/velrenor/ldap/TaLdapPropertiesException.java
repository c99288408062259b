package com.tallezo.velrenor.ldap;

/**
 * A setting in ldap.properties is missing or invalid.
 */
public class TaLdapPropertiesException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaLdapPropertiesException(String message) {
        super(message);
    }
}
