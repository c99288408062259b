/*
 * Looks users up in the configured LDAP containers in the order TaLdapProperties lists them. It
 * binds as each container's search user and closes that connection before moving on. locate
 * returns the first match as a LocateHitInfo holding the container, the entry's full DN and its
 * mapped TA attributes, which a caller can use to bind as the user. verify and logDSE use the same
 * binds, and no connection is held between calls.
 */
package com.tallezo.velrenor.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds users in the containers of the LDAP configuration, binding as each container's search
 * user.
 */
public class Searcher {

    protected static final Log log = LogFactory.getLog(Searcher.class);

    private TaLdapProperties taLdapProperties;

    /**
     * A directory entry found by locate.
     */
    public static class LocateHitInfo {
        private Container container;
        private String dn;
        private TaAttributeCollection taAttributes;

        LocateHitInfo(Container container, String dn, TaAttributeCollection taAttributes) {
            this.container = container;
            this.dn = dn;
            this.taAttributes = taAttributes;
        }

        public Container getContainer() {
            return container;
        }

        public String getDn() {
            return dn;
        }

        public TaAttributeCollection getTaAttributes() {
            return taAttributes;
        }
    }

    public Searcher() throws ConfigurationException {
        this(TaLdapManager.getInstance().getTaLdapProperties());
    }

    public Searcher(TaLdapProperties taLdapProperties) {
        this.taLdapProperties = taLdapProperties;
    }

    /**
     * True when the search user of every container can bind.
     */
    public boolean verify() {
        // Checks every container even after a failure, so each failing one is logged; the bound
        // context is closed at once because only the bind matters.
        boolean verified = true;
        for (Container container : taLdapProperties.getContainers()) {
            try {
                container.bindSearchUser().close();
            } catch (Exception ex) {
                log.error(String.format("LDAP verification failed for %s: %s", container, ExceptionFormatter.format(ex)));
                verified = false;
            }
        }
        return verified;
    }

    /**
     * Logs the root DSE of the server of the first container.
     */
    public void logDSE() {
        DirContext ctx = null;
        try {
            // Any error here, a failed bind included, is only logged as a warning, so callers
            // never see this method fail.
            ctx = taLdapProperties.getContainers().get(0).bindSearchUser();
            // An empty name reads the root DSE of the server itself rather than an entry under the
            // container's base.
            Attributes dse = ctx.getAttributes("", new String[] { "namingContexts", "supportedLDAPVersion", "vendorName", "vendorVersion" });
            log.info(String.format("LDAP root DSE: %s", dse));
        } catch (Exception ex) {
            log.warn(String.format("Unable to read the LDAP root DSE: %s", ExceptionFormatter.format(ex)));
        } finally {
            close(ctx);
        }
    }

    /**
     * Searches each container in turn for the entry whose login attribute equals username.
     * @return the first entry found, or null
     */
    public LocateHitInfo locate(String username) throws Exception {
        for (Container container : taLdapProperties.getContainers()) {
            DirContext ctx = container.bindSearchUser();
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(container.getSearchScope());
                controls.setReturningAttributes(container.getRequiredLdapAttributes());
                // Passing username as the filter argument for {0} lets JNDI escape its filter
                // characters, so a login containing * or ( matches only literally.
                NamingEnumeration<SearchResult> results = ctx.search(container.getBase(),
                        "(" + container.getLoginAttribute() + "={0})", new Object[] { username }, controls);
                // Only the first result is used. If several entries share the login, the one the
                // server returns first wins and later containers are not searched; a failed bind
                // or search throws out of locate instead.
                if (results.hasMore()) {
                    SearchResult result = results.next();
                    results.close();
                    return new LocateHitInfo(container, result.getNameInNamespace(), container.getTaAttributes(result.getAttributes()));
                }
            } finally {
                close(ctx);
            }
        }
        return null;
    }

    /**
     * Close errors are ignored so they cannot hide the result or the exception of the call that
     * used the context.
     */
    private static void close(DirContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
            }
        }
    }

    /**
     * Nothing stays open between calls.
     */
    public void close() {
    }
}
