/*
 * Keeps one shared manager that holds the LDAP properties parsed from ldap.properties and an
 * optional ldap.syntax.properties in the gateway's configuration directory. getInstance builds it
 * on the first call and, when autorefresh is on, rebuilds it whenever the modification time of
 * ldap.properties changes. Each build loads and logs the configuration, then checks it against the
 * server through Searcher; if that check fails, only an error is logged and the instance is still
 * returned. destroyInstance clears the instance so that the next getInstance call loads everything
 * again.
 */
package com.tallezo.velrenor.ldap;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.GatewayService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton class to manage LDAP-related resources
 * Access to the one instance of this class is controlled by the synchronized
 * static method getInstance().
 *
 */
public class TaLdapManager {

    protected static final Log log =
        LogFactory.getLog(TaLdapManager.class);

    /**
     * Changed only inside the synchronized static methods.
     */
    private static TaLdapManager _instance = null;
    /**
     * Modification time of ldap.properties when the current instance was built; it is -1 until the
     * first build.
     */
    private static long _lastModified = -1;
    private TaLdapProperties taLdapProperties = null;

    public static Boolean isEnabled() {
        // parseBoolean gives true only for "true" in any letter case, so a missing or misspelled
        // setting disables LDAP.
        return Boolean.parseBoolean(VelreNorSystemConfiguration.getProperty("LDAP_ENABLED"));
    }

    public TaLdapProperties getTaLdapProperties() {
        return this.taLdapProperties;
    }

    /**
     * Any failure is logged and wrapped; because the constructor throws before the assignment in
     * getInstance, an earlier instance stays in place.
     */
    private TaLdapManager() throws ConfigurationException {
        try {
            loadConfig();
            logConfig();
        }
        catch (Exception ex) {
            log.error(String.format("Error while initializing LDAP interface: %s", ExceptionFormatter.format(ex)));
            throw new ConfigurationException(ex);
        }
    }

    public static synchronized TaLdapManager getInstance() throws ConfigurationException {
        boolean managerCreated = false;
        boolean verified = true;
        if (_instance == null) {
            _instance = new TaLdapManager();
            managerCreated = true;
            // Verification runs after the assignment, so a failed check still leaves the new
            // instance in use.
            verified = _instance.verifyConfig();
            File file = getLdapPropertiesFile();
            // File.lastModified returns 0 for a file that cannot be read, and that value is stored
            // like any other.
            _lastModified = file.lastModified();
        }
        else if (_instance.getTaLdapProperties().isAutorefresh()) {
            File file = getLdapPropertiesFile();
            // Any change in the timestamp, not only a newer one, triggers a reload.
            if (file.lastModified() != _lastModified) {
                _instance = new TaLdapManager();
                managerCreated = true;
                verified = _instance.verifyConfig();
                _lastModified = file.lastModified();
            }
        }
        if (managerCreated) {
            if (verified) {
                log.info("TA LDAP initialization complete.");
            }
            else {
                log.error("TA LDAP initialization failed. LDAP services may be unavailable or unstable.");
            }
        }
        return _instance;
    }

    public static synchronized void destroyInstance() {
        // The next getInstance call builds a fresh instance from the files.
        _instance = null;
        log.info("TA LDAP authentication is disabled.");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Blocks copies so that getInstance remains the only source of an instance.
        throw new CloneNotSupportedException();
    }

    private void loadConfig() throws IOException, TaLdapPropertiesException {
        File propertiesFile = getLdapPropertiesFile();
        // ldap.properties is required; if it is missing, loading throws an IOException, which the
        // constructor wraps.
        Properties ldapProperties = loadPropertiesFile(propertiesFile);
        Properties jndiSyntaxProperties;
        // The JNDI syntax properties file is optional; defaults are used if it is missing
        propertiesFile = getJndiSyntaxPropertiesFile();
        if (propertiesFile.exists()) {
            jndiSyntaxProperties = loadPropertiesFile(propertiesFile);
        }
        else {
            jndiSyntaxProperties = getdDefaultLdapSyntaxProperties();
        }

        taLdapProperties = new TaLdapProperties(ldapProperties, jndiSyntaxProperties);
    }

    private static File getLdapPropertiesFile() {
        return new File(GatewayService.getConfigDir(), "ldap.properties");
    }

    private static File getJndiSyntaxPropertiesFile() {
        return  new File(GatewayService.getConfigDir(), "ldap.syntax.properties");
    }

    private Properties getdDefaultLdapSyntaxProperties() {
        Properties jndiSyntaxProperties = new Properties();
        // The default syntax properties should match usual LDAP behaviour
        jndiSyntaxProperties.setProperty("jndi.syntax.direction", "left_to_right");
        jndiSyntaxProperties.setProperty("jndi.syntax.separator", ",");
        jndiSyntaxProperties.setProperty("jndi.syntax.ignorecase", "true");
        jndiSyntaxProperties.setProperty("jndi.syntax.escape", "\\");
        jndiSyntaxProperties.setProperty("jndi.syntax.beginquote", "\"");
        jndiSyntaxProperties.setProperty("jndi.syntax.endquote", "\"");
        jndiSyntaxProperties.setProperty("jndi.syntax.trimblanks", "true");
        jndiSyntaxProperties.setProperty("jndi.syntax.separator.typeval", "=");
        return jndiSyntaxProperties;
    }

    private Properties loadPropertiesFile(File propertiesFile) throws IOException {
        Properties properties = null;
        // Load properties file
        FileInputStream stream = null;
        try {
            // The stream is closed in the finally block; errors on close are ignored, and a load
            // error is logged with the file path and rethrown.
            stream = new FileInputStream(propertiesFile);
            properties = new Properties();
            properties.load(stream);
        }
        catch (IOException ex) {
            log.error(String.format("Eror while loading properties file '%s': %s", propertiesFile.getCanonicalPath(), ExceptionFormatter.format(ex)));
            throw ex;
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (Exception ex) {
                }
            }
        }
        return properties;
    }

    private void logConfig() {
        // Grows by one tab for each container's details and is trimmed back after them, so each
        // container's lines are indented one level.
        String nlIndent = System.getProperty("line.separator");
        StringBuilder buf = new StringBuilder();
        buf.append("LDAP configuration settings:");
        buf.append(nlIndent).append(String.format("autorefresh: %s", taLdapProperties.isAutorefresh()));
        buf.append(nlIndent).append(String.format("url: %s", taLdapProperties.getUri()));
        if (taLdapProperties.usesSSL()) {
            String[] sslPropertyNames = new String[] {
                "trustStore", "trustStorePassword", "keyStore", "keyStorePassword"
            };
            for (String sslPropertyName : sslPropertyNames) {
                String javaxPropertyName = String.format("javax.net.ssl.%s", sslPropertyName);
                String sslPropertyValue = System.getProperty(javaxPropertyName);
                // Password values are masked when set, and any unset property is shown as "<not
                // set>".
                if (sslPropertyName.endsWith("Password") && (sslPropertyValue != null)) {
                    sslPropertyValue = "********";
                }
                else if (sslPropertyValue == null) {
                    sslPropertyValue = "<not set>";
                }
                buf.append(nlIndent).append(String.format("%s (%s): %s", sslPropertyName, javaxPropertyName, sslPropertyValue));
            }
        }

        List<Container> containers = this.taLdapProperties.getContainers();
        for (Container container : containers) {
            buf.append(nlIndent).append(container.toString());
            nlIndent += '\t';
            buf.append(nlIndent).append("Search user: ");
            if (container.getSearchUser() != null) {
                buf.append(container.getSearchUser().toString());
                // The password is never logged; the line shows asterisks, or "null" when no
                // password is configured.
                String searchPassword = (container.getSearchPassword() != null) ? "********" : null;
                buf.append(nlIndent).append(String.format("Search user password: %s", searchPassword));
            }
            else {
                buf.append("<anonymous>");
                if (container.getSearchPassword() != null) {
                    buf.append(nlIndent).append("Search user password: ******** (ignored)");
                }
            }
            buf.append(nlIndent).append(String.format("login attribute: %s", container.getLoginAttribute()));

            for (String attributeName : TaLdapProperties.TaAttributeNames) {
                TaAttributeMapping attributeMapping = container.getAttributeMapping(attributeName);
                if (attributeMapping != null) {
                    buf.append(nlIndent).append(String.format("TA attribute %s is mapped from LDAP attribute %s",attributeMapping.getName(), attributeMapping.getDataSource()));
                    if (attributeMapping.getParser() != null) {
                        buf.append(String.format(" using parser /%s/", attributeMapping.getParser().pattern()));
                    }
                }
            }
            nlIndent = nlIndent.substring(0, nlIndent.length() - 1);
        }
       log.info(buf.toString());
    }

    public boolean verifyConfig() throws ConfigurationException {
        // The DSE is logged only after verify succeeds, and the outcome is returned to
        // getInstance, which logs it.
        Searcher searcher = new Searcher(this.getTaLdapProperties());
        boolean verified = searcher.verify();
        if (verified) {
            searcher.logDSE();
        }
        return verified;
    }

}
