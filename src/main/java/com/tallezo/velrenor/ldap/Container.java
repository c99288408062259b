/*
 * Resolves the LDAP settings for one numbered container by layering the values parsed under its
 * own "Container<id>" prefix over a shared ContainerBase, which supplies any value the container
 * leaves unset. It uses those settings to open JNDI LDAP contexts, to build search filters from TA
 * attribute values, to list the LDAP attributes a search must return, and to turn returned LDAP
 * attributes back into TA attribute values. Attribute mappings link the two sides: the mapping's
 * data source names the LDAP attribute, with any "ldap." prefix removed, and an optional regex
 * parser picks a value out of it.
 */
package com.tallezo.velrenor.ldap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Container extends ContainerBase {

    protected static final Log log =
        LogFactory.getLog(Container.class);

    /**
     * Container number; it picks the "Container<id>" property prefix in the constructor and
     * appears in toString.
     */
    int id = 1;
    /**
     * The getters read this whenever the container's own value is null, so it must be set before
     * any getter is called.
     */
    ContainerBase containerBase; // Base container settings. Settings from this
                                 // container override base settings.

    @Override
    public TaLdapProperties getTaLdapProperties() {
        // The container's own properties win; otherwise those of containerBase are used.
        return ((super.getTaLdapProperties() != null) ? super.getTaLdapProperties() : this.containerBase.getTaLdapProperties());
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String getUri() {
        return ((super.getUri() != null) ? super.getUri() : this.containerBase.getUri());
    }

    @Override
    public Name getBase() {
        // The result is null if both bases are null, or if the join below throws a
        // NamingException, which is swallowed here.
        Name dn = null;

        try {
            if (super.getBase() == null) {
                dn = this.containerBase.getBase();
            }
            else if (this.containerBase.getBase() == null) {
                dn = super.getBase();
            }
            else {
                // Clone first because LdapName.addAll changes the name in place, and
                // containerBase's base must stay intact; addAll puts the container's RDNs on the
                // specific end, so base "dc=example,dc=com" with container base "ou=People" gives
                // "ou=People,dc=example,dc=com".
                Name testdn = ((LdapName)(this.containerBase.getBase()).clone()).addAll(super.getBase());
                dn = testdn;
            }
        }
        catch (NamingException e) {
        }

        return dn;
    }

    @Override
    public TaAttributeMapping getAttributeMapping(String name) {
        // Lookup is per attribute name, so a container can override some mappings and inherit all
        // the others from containerBase.
        TaAttributeMapping attributeMapping = super.getAttributeMapping(name);

        if (attributeMapping == null) {
            attributeMapping = this.containerBase.getAttributeMapping(name);
        }

        return attributeMapping;
    }

    @Override
    public String getLoginAttribute() {
        // Resolution order: this container, containerBase, the RDN attribute, the data source of
        // the "uid" mapping, and otherwise null.
        if (super.getLoginAttribute() != null) {
            return super.getLoginAttribute();
        }
        if (this.containerBase.getLoginAttribute() != null) {
            return this.containerBase.getLoginAttribute();
        }
        // Determine from RDN attribute, if possible.
        if (getRdnAttribute() != null) {
            // getRdnAttribute is not overridden here, so it does not fall back to containerBase.
            return getRdnAttribute();
        }
        
        // Determine from UID mapping, if possible.
        TaAttributeMapping uidMapping = getAttributeMapping("uid");
        // An empty data source is skipped, like a missing one.
        if (uidMapping != null && uidMapping.dataSource != null && uidMapping.dataSource.length() != 0) {
            return uidMapping.dataSource;
        }

        return null;
    }

    @Override
    public Name getSearchUser() {
        return ((super.getSearchUser() != null) ? super.getSearchUser() : this.containerBase.getSearchUser());
    }
    
    public boolean isAnonymous() {
        // An empty Name means an anonymous bind, which is the same test bindUser uses.
        return getSearchUser().isEmpty();
    }

    @Override
    public String getSearchPassword() {
        return ((super.getSearchPassword() != null) ? super.getSearchPassword() : this.containerBase.getSearchPassword());
    }

    @Override
    public Integer getSearchScope() {
        // If neither this container nor containerBase sets a scope, a subtree search is used.
        Integer scope = (super.getSearchScope() != null) ? super.getSearchScope() : this.containerBase.getSearchScope();
        if (scope == null)
        {
            scope = SearchControls.SUBTREE_SCOPE;
        }
        return scope;
    }

    /**
     * Constructor to create container from settings in TA LDAP properties
     * @param containerBase Container with settings that are the default for all
     *  containers.
     * @param taLdapProperties TA LDAP properties (properties and syntax)
     * @param id Container id.
     * @throws TaLdapPropertiesException
     * @throws InvalidNameException
     */
    public Container(ContainerBase containerBase, TaLdapProperties taLdapProperties, int id) throws TaLdapPropertiesException, InvalidNameException {
        // Set before anything else, so the fallback getters work as soon as the constructor
        // returns.
        this.containerBase = containerBase;
        this.id = id;
        // Parse container-specific settings.
        String containerPrefix = String.format("Container%d", id);
        // The prefix comes from the id; for example, id 2 reads the settings under "Container2".
        ContainerBase container = ContainerBase.Parse(containerPrefix, taLdapProperties);
        // Only the base, RDN attribute, search credentials and scope are copied; the URI is not,
        // so getUri returns containerBase's URI unless this object's own value is set.
        setBase(container.getBase());
        setRdnAttribute(container.getRdnAttribute());
        setSearchUser(container.getSearchUser());
        setSearchPassword(container.getSearchPassword());
        setSearchScope(container.getSearchScope());
        // Read in attribute mapping overrides for the container
        for (int i = 0; i < TaLdapProperties.TaAttributeNames.length; ++i) {
            String name = TaLdapProperties.TaAttributeNames[i];
            TaAttributeMapping attributeMapping = container.getAttributeMapping(name);
            // Only the names that have a container-specific mapping are added; any other name
            // falls through to containerBase in getAttributeMapping.
            if (attributeMapping != null) {
                 addAttributeMapping(attributeMapping);
            }
        }
    }

    public Container(ContainerBase containerBase) {
        // No container-specific values are set here, so every getter that falls back returns
        // containerBase's value wherever the inherited value is null.
        this.containerBase = containerBase;
    }
    
    /**
     * Bind with this container's search user and return a DirContext for the LDAP server. 
     * @throws ConfigurationException 
     * @throws AuthenticationException 
     * @throws CommunicationException 
     * @throws NamingException 
     */    
    public DirContext bindSearchUser() throws ConfigurationException, NamingException {
        // Uses the resolved search user and password, so the credentials may come from
        // containerBase.
        return bindUser(this.getSearchUser(), this.getSearchPassword());
    }

    /**
     * Bind with a specified username and return a DirContext for the LDAP server. 
     * @param username user name of the account to bind.
     * @param password password to supply for the binding. This password is 
     *   ignored for anonymous bindings.
     * @throws ConfigurationException 
     * @throws AuthenticationException 
     * @throws CommunicationException 
     * @throws NamingException 
     */    
    public DirContext bindUser(Name username, String password) throws ConfigurationException, NamingException {
        DirContext searchContext = null;
        // Text used only in log messages, so that an empty DN shows up readably.
        String dnText = username.isEmpty() ? "<anonymous>" : username.toString();

        log.debug(String.format("Binding user %s, %s", dnText, this));
        try {
            Hashtable<String, String> environment = new Hashtable<String, String>();
            String uri = getUri();
            // Selects the JDK's built-in LDAP provider; the URI comes from the container or from
            // its base.
            environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            environment.put(Context.PROVIDER_URL, uri);
            // Referrals are not followed
            environment.put("java.naming.referral", "ignore");

            if (uri.toLowerCase().startsWith("ldaps")) {
                environment.put(Context.SECURITY_PROTOCOL, "ssl");
            }
            // For an anonymous bind, any password given is ignored.
            if (username.isEmpty()) {
                // Anonymous bind
                environment.put(Context.SECURITY_AUTHENTICATION, "none");
            }
            else {
                // Non-anonymous bind
                if (password == null || password.length() == 0) {
                    // Rejected before connecting, because a simple bind with a DN and an empty
                    // password is an unauthenticated bind, which many servers accept without
                    // checking any credentials.
                    throw new AuthenticationException("Empty password for non-anonymous bind");
                }
                environment.put(Context.SECURITY_PRINCIPAL, username.toString());
                environment.put(Context.SECURITY_CREDENTIALS, password);
                environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            }
            // The connection and the bind both happen here, so the catch blocks below cover
            // network failures as well as failed credentials.
            searchContext = new InitialDirContext(environment);
        }
        catch (AuthenticationException ex) {
            // AuthenticationException and CommunicationException are subclasses of
            // NamingException, so their catch blocks must come before the general one; each block
            // logs and then rethrows the same exception.
            log.error(String.format("Unable to bind user [%s], authentication error: %s", dnText,  ExceptionFormatter.format(ex)));
            throw ex;
        }
        catch (CommunicationException ex) {
            log.error(String.format("Communication error while binding user [%s]. Possible network or LDAP server problem.", dnText));
            throw ex;
        }
        catch (NamingException ex) {
            log.error(String.format("Error while binding user [%s]: %s", dnText, ExceptionFormatter.format(ex)));
            throw ex;
        }
                
        log.debug(String.format("Bound user [%s], %s", dnText, this));
        return searchContext;
    }

    public String createFilter(TaAttributeCollection taAttributes) {
        // Example: {uid=jdoe, mail=a*b} with mappings to "ldap.uid" and "mail" gives
        // "(&(uid=jdoe)(mail=a\2ab))" in key-set order. A single entry gives no "(&...)" wrapper,
        // and an empty collection gives "".
        StringBuffer buf = new StringBuffer();
        if (taAttributes.size() > 1) {
            buf.append("(&");
        }
        Iterator<String> iter = taAttributes.keySet().iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            // Each key must have a mapping, because its data source is read without a null check.
            TaAttributeMapping mapping =  getAttributeMapping(name);
            String dataSource = mapping.getDataSource();
            String ldapAttributeName = (dataSource.startsWith("ldap.")) ? dataSource.substring(5) : dataSource;
            // Only the value is escaped; the LDAP attribute name goes into the filter as
            // configured.
            String taAttributeValue = escapeFilterValue(taAttributes.get(name));
            String filterOperand = String.format("(%s=%s)", ldapAttributeName, taAttributeValue);
            buf.append(filterOperand);
        }
        if (taAttributes.size() > 1) {
            buf.append(")");
        }
        return buf.toString();
    }

    /**
     * Escape the characters that are special in LDAP search filter values.
     */
    private static String escapeFilterValue(String value) {
        // Null is passed through unchanged and becomes the text "null" when it is formatted into
        // the filter.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Each special character is replaced by a backslash and its two-digit hex code, as the
            // LDAP filter string syntax requires; for example "(a)" becomes "\28a\29".
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public String[] getRequiredLdapAttributes() {
        // The TreeSet sorts the names and removes duplicates; for example, two TA attributes both
        // mapped to "ldap.mail" add a single "mail".
        SortedSet<String> set = new TreeSet<String>();
        for (int i = 0; i < TaLdapProperties.TaAttributeNames.length; ++i) {
            String taAttributeName = TaLdapProperties.TaAttributeNames[i];
            TaAttributeMapping attributeMapping = getAttributeMapping(taAttributeName);
            if (attributeMapping != null) {
                String ldapAttribute = attributeMapping.getDataSource();
                set.add(ldapAttribute.startsWith("ldap.") ? ldapAttribute.substring(5) : ldapAttribute);
            }
       }
        return set.toArray(new String[0]);
    }

    /**
     * Extract TA attribute values from LDAP attributes
     * @param ldapAttributes LDAP attributes
     * @return map of TA attribute names to TA attribute values
     */
    public TaAttributeCollection getTaAttributes(Attributes ldapAttributes) {
        TaAttributeCollection taAttributes = new TaAttributeCollection();
        for (int i = 0; i < TaLdapProperties.TaAttributeNames.length; ++i) {
            String attributeName = TaLdapProperties.TaAttributeNames[i];
            String value = null;
            // A NamingException drops only that attribute, so the others are still extracted;
            // attributes with no value are left out of the result rather than stored as null.
            try {
                value = getAttributeValue(attributeName, ldapAttributes);
                if (value != null) {
                    taAttributes.put(attributeName, value);
                }
            }
            catch (NamingException e) {
            }
        }
        return taAttributes;
    }

    /**
     * Get value of a single attribute for this container.
     * @param attributeName name of the TA attribute to get
     * @param ldapAttributes LDAP attributes
     * @return attribute value, if found, else null
     * @throws NamingException
     */
    public String getAttributeValue(String attributeName, Attributes ldapAttributes) throws NamingException {
        // Returns null when the name has no mapping or the entry lacks the mapped LDAP attribute.
        TaAttributeMapping attributeMapping = getAttributeMapping(attributeName);
        if (attributeMapping == null) {
            return null;
        }
        String dataSource = attributeMapping.getDataSource();
        String attrID = (dataSource.startsWith("ldap.")) ? dataSource.substring(5) : dataSource;
        Attribute attribute = ldapAttributes.get(attrID);
        if (attribute == null) {
            return null;
        }
        // Try to extract a value using the parser
        Pattern parser = attributeMapping.getParser();
        if (parser == null) {
            // Without a parser only the attribute's first value is used, and only if it is a
            // String; a binary value such as a byte array gives null.
            Object value = attribute.get();
            return (value instanceof String) ? (String)value : null;
        }
        String parserString = parser.pattern();
        Enumeration e = attribute.getAll();
        // Every value is tried in order, and group 1 of the first match is returned, so the
        // pattern needs at least one capturing group. For example, "CN=([^,]+)" applied to
        // "CN=Ann,OU=Staff" gives "Ann", because find matches anywhere in the value.
        while (e.hasMoreElements()) {
            Object value = e.nextElement();
            if (value instanceof String) {
                Matcher matcher = parser.matcher((String)value);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        // Uses getBase, so the DN shown is the combined base of containerBase and this container.
        return String.format("container %d, base [%s]", id, this.getBase());
    }

}
