package com.tallezo.velrenor.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * The settings of ldap.properties: autorefresh, the base container settings (see ContainerBase)
 * and one container per "Container&lt;n&gt;." prefix, n = 1, 2, ... (one container with the base
 * settings when there is none). DNs are read as LDAP names; the JNDI name syntax is not used
 * for them.
 */
public class TaLdapProperties {

    /** The user profile properties that can be read from the directory. */
    public static String[] TaAttributeNames = { "uid", "givenName", "sn", "mi", "cn", "email", "studentID" };

    private Properties properties;
    private ContainerBase containerBase;
    private List<Container> containers = new ArrayList<Container>();

    public TaLdapProperties(Properties ldap, Properties jndiSyntax) throws TaLdapPropertiesException {
        this.properties = ldap;
        try {
            containerBase = ContainerBase.Parse(null, this);
            if (containerBase.getSearchUser() == null) {
                // an empty name means an anonymous bind
                containerBase.setSearchUser(new LdapName(""));
            }
            if (getUri() == null) {
                throw new TaLdapPropertiesException("ldap.properties: url is not set");
            }
            int id = 1;
            do {
                containers.add(new Container(containerBase, this, id));
            } while (hasPrefix(String.format("Container%d.", ++id)));
        } catch (InvalidNameException e) {
            throw new TaLdapPropertiesException("ldap.properties: invalid name: " + e.getMessage());
        }
    }

    private boolean hasPrefix(String prefix) {
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    Properties getProperties() {
        return properties;
    }

    public boolean isAutorefresh() {
        return Boolean.parseBoolean(properties.getProperty("autorefresh"));
    }

    public String getUri() {
        return containerBase.getUri();
    }

    public boolean usesSSL() {
        return getUri().toLowerCase().startsWith("ldaps");
    }

    public List<Container> getContainers() {
        return containers;
    }
}
