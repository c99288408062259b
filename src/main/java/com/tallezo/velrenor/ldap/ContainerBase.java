/*
 * Reads one set of LDAP connection settings from the shared properties under an optional key
 * prefix and keeps them for a container. Parse does all the reading: blank values become null, DN
 * settings become LdapNames, and the scope word becomes a SearchControls constant. Each known TA
 * attribute with a configured source becomes a TaAttributeMapping kept by name. Bad settings
 * surface as TaLdapPropertiesException, or as InvalidNameException for a malformed DN.
 */
package com.tallezo.velrenor.ldap;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

/**
 * LDAP settings shared by all containers, read from ldap.properties. The keys, with an optional
 * prefix ("Container1.", ...): url, base, rdnAttribute, loginAttribute, searchUser,
 * searchPassword, searchScope (base, one or subtree), attribute.&lt;taName&gt; (the LDAP attribute)
 * and attribute.&lt;taName&gt;.parser (a regular expression; group 1 is the value).
 */
public class ContainerBase {

    private TaLdapProperties taLdapProperties;
    private String uri;
    private Name base;
    private String rdnAttribute;
    private String loginAttribute;
    private Name searchUser;
    private String searchPassword;
    /**
     * Null when searchScope is not set; otherwise one of the SearchControls scope constants.
     */
    private Integer searchScope;
    private Map<String, TaAttributeMapping> attributeMappings = new HashMap<String, TaAttributeMapping>();

    public ContainerBase() {
    }

    /**
     * Reads the settings under the prefix (none when null). Absent settings stay null.
     */
    public static ContainerBase Parse(String prefix, TaLdapProperties taLdapProperties) throws TaLdapPropertiesException, InvalidNameException {
        Properties p = taLdapProperties.getProperties();
        // A prefix of Container2 makes the keys Container2.url, Container2.base and so on; a null
        // prefix reads the bare keys.
        String pre = (prefix == null) ? "" : prefix + ".";
        ContainerBase c = new ContainerBase();
        c.taLdapProperties = taLdapProperties;
        c.uri = trim(p.getProperty(pre + "url"));
        String base = trim(p.getProperty(pre + "base"));
        if (base != null) {
            // A DN that LdapName cannot parse throws InvalidNameException out of Parse.
            c.setBase(new LdapName(base));
        }
        c.setRdnAttribute(trim(p.getProperty(pre + "rdnAttribute")));
        c.loginAttribute = trim(p.getProperty(pre + "loginAttribute"));
        String searchUser = trim(p.getProperty(pre + "searchUser"));
        if (searchUser != null) {
            c.setSearchUser(new LdapName(searchUser));
        }
        // Unlike the other settings the password is not trimmed, so surrounding blanks are kept
        // and a blank value stays as given rather than becoming null.
        c.setSearchPassword(p.getProperty(pre + "searchPassword"));
        String scope = trim(p.getProperty(pre + "searchScope"));
        if (scope != null) {
            // Scope words match without regard to case and each has two spellings; for example
            // Subtree and SUB both give SUBTREE_SCOPE.
            if (scope.equalsIgnoreCase("base") || scope.equalsIgnoreCase("object")) {
                c.setSearchScope(SearchControls.OBJECT_SCOPE);
            } else if (scope.equalsIgnoreCase("one") || scope.equalsIgnoreCase("onelevel")) {
                c.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            } else if (scope.equalsIgnoreCase("sub") || scope.equalsIgnoreCase("subtree")) {
                c.setSearchScope(SearchControls.SUBTREE_SCOPE);
            } else {
                // An unknown word fails the whole parse, for example with Invalid
                // Container2.searchScope: deep.
                throw new TaLdapPropertiesException(String.format("Invalid %ssearchScope: %s", pre, scope));
            }
        }
        // Only the names in TaAttributeNames are looked up, so other attribute keys in the file
        // are ignored; an attribute with no source gets no mapping even if a parser is set.
        for (String name : TaLdapProperties.TaAttributeNames) {
            String dataSource = trim(p.getProperty(pre + "attribute." + name));
            if (dataSource != null) {
                String parser = trim(p.getProperty(pre + "attribute." + name + ".parser"));
                try {
                    c.addAttributeMapping(new TaAttributeMapping(name, dataSource,
                            parser == null ? null : Pattern.compile(parser)));
                } catch (PatternSyntaxException e) {
                    // A malformed parser expression is reported under its key, with the regex
                    // error text.
                    throw new TaLdapPropertiesException(String.format("Invalid %sattribute.%s.parser: %s", pre, name, e.getMessage()));
                }
            }
        }
        return c;
    }

    private static String trim(String s) {
        // Blank and missing values both come back as null, so a key set to spaces counts as unset.
        return (s == null || s.trim().length() == 0) ? null : s.trim();
    }

    public TaLdapProperties getTaLdapProperties() {
        return taLdapProperties;
    }

    public String getUri() {
        return uri;
    }

    public Name getBase() {
        return base;
    }

    public void setBase(Name base) {
        this.base = base;
    }

    public String getRdnAttribute() {
        return rdnAttribute;
    }

    public void setRdnAttribute(String rdnAttribute) {
        this.rdnAttribute = rdnAttribute;
    }

    public String getLoginAttribute() {
        return loginAttribute;
    }

    public Name getSearchUser() {
        return searchUser;
    }

    public void setSearchUser(Name searchUser) {
        this.searchUser = searchUser;
    }

    public String getSearchPassword() {
        return searchPassword;
    }

    public void setSearchPassword(String searchPassword) {
        this.searchPassword = searchPassword;
    }

    public Integer getSearchScope() {
        return searchScope;
    }

    public void setSearchScope(Integer searchScope) {
        this.searchScope = searchScope;
    }

    public TaAttributeMapping getAttributeMapping(String name) {
        return attributeMappings.get(name);
    }

    public void addAttributeMapping(TaAttributeMapping attributeMapping) {
        // Keyed by TA name, so a second mapping for the same name replaces the first.
        attributeMappings.put(attributeMapping.getName(), attributeMapping);
    }
}
