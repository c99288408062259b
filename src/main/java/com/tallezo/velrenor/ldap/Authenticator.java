package com.tallezo.velrenor.ldap;

import javax.naming.AuthenticationException;
import javax.naming.ldap.LdapName;

/**
 * Checks a login and password against the directory.
 */
public class Authenticator {

    private Searcher searcher;

    public Authenticator() throws ConfigurationException {
        searcher = new Searcher();
    }

    /**
     * Finds the user's entry and binds as it with the password.
     * @return the user's TA attributes, or null if the user is unknown or the password wrong
     */
    public TaAttributeCollection Authenticate(String login, String password) throws Exception {
        Searcher.LocateHitInfo hit = searcher.locate(login);
        // an empty password would make an unauthenticated bind, which always succeeds
        if (hit == null || password == null || password.length() == 0) {
            return null;
        }
        try {
            hit.getContainer().bindUser(new LdapName(hit.getDn()), password).close();
        } catch (AuthenticationException ex) {
            return null;
        }
        return hit.getTaAttributes();
    }

    public void close() {
        searcher.close();
    }
}
