/*
 * Runs the program with LDAP enabled against an UnboundID in-memory directory. Before each test,
 * enableLdap starts the directory, creates a database-only user, writes ldap.properties into the
 * gateway home read from the settings form, and saves the settings with ldapEnabled. After each
 * test, disableLdap reverses these steps. The test logs in as a directory user before and after
 * the admin imports them, then uploads a roster that names both that user and the database-only
 * user.
 */
package com.tallezo.velrenor.ldap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The program with LDAP enabled, against an in-memory directory this test serves on a free port
 * of the loopback address: the test writes the program's config/ldap.properties (in the gateway
 * home the system settings page names) with that url and enables LDAP on that page, and undoes
 * both afterwards. The directory holds the administrator (with the administrator's password, as
 * logins then go to the directory) and a user of its own; the program's database a user of its own.
 */
public class LdapIT {

    private InMemoryDirectoryServer directory;
    private WebBrowser admin;
    private Map<String, String> settings;
    private File ldapProperties;
    /**
     * nanoTime keeps the directory user's uid from matching any user in the program's database.
     */
    private final String uid = "ldap" + System.nanoTime();
    /** A user of the program's database only. */
    private WebBrowser databaseUser;

    @Before
    public void enableLdap() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
        // Port 0 on the loopback address lets the system pick a free port. getListenPort reads
        // that port back for the url.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // With a null schema, the server does not check the entries against a schema.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        String adminLogin = System.getProperty("velrenor.admin.login", "admin");
        // The admin's entry carries the same password as the program's admin, since logins are
        // checked against the directory once LDAP is on.
        directory.add("dn: uid=" + adminLogin + ",dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + adminLogin,
                "cn: Admin", "sn: Admin", "givenName: System", "mail: admin@localhost",
                "userPassword: " + System.getProperty("velrenor.admin.password", "admin123"));
        directory.add("dn: uid=" + uid + ",dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + uid, "cn: Ldap User",
                "sn: User", "givenName: Ldap", "mail: " + uid + "@example.com", "userPassword: ldap-pw");
        directory.startListening();

        admin = WebBrowser.admin();
        // The user is created before LDAP is enabled, so it exists only in the database, and its
        // session is closed.
        databaseUser = WebBrowser.newUser(admin, "4");
        databaseUser.get("/logout.do");
        admin.get("/systemadmin/EditSystemProperties.do");
        settings = admin.form("propertiesForm");
        ldapProperties = new File(settings.get("gatewayHomePath"), "config/ldap.properties");
        Properties p = new Properties();
        p.setProperty("url", "ldap://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + directory.getListenPort());
        p.setProperty("base", "dc=example,dc=com");
        p.setProperty("rdnAttribute", "uid");
        p.setProperty("loginAttribute", "uid");
        p.setProperty("searchUser", "cn=admin,dc=example,dc=com");
        p.setProperty("searchPassword", "secret");
        p.setProperty("searchScope", "subtree");
        // The attribute.* keys map the program's user fields to directory attributes.
        p.setProperty("autorefresh", "true");
        p.setProperty("attribute.uid", "uid");
        p.setProperty("attribute.givenName", "givenName");
        p.setProperty("attribute.sn", "sn");
        p.setProperty("attribute.cn", "cn");
        p.setProperty("attribute.email", "mail");
        // The properties file is written before the settings are saved with LDAP enabled.
        FileOutputStream out = new FileOutputStream(ldapProperties);
        p.store(out, "written by LdapIT");
        out.close();
        // mailServers and mailFromAddress are filled in when blank, so the reposted form carries
        // values for them.
        for (String required : new String[] {"mailServers", "mailFromAddress"}) {
            if (settings.get(required) == null || settings.get(required).length() == 0) {
                settings.put(required, required.equals("mailServers") ? "127.0.0.1" : "velrenor@localhost");
            }
        }
        settings.put("ldapEnabled", "true");
        admin.post("/systemadmin/SaveSystemProperties.do", settings);
        assertTrue(admin.page, admin.page.contains("The settings were saved."));
    }

    @After
    public void disableLdap() throws Exception {
        try {
            // Reposts the saved settings without ldapEnabled. The finally block then deletes the
            // properties file and stops the directory, even if that post fails.
            if (admin != null && settings != null) {
                settings.remove("ldapEnabled");
                admin.post("/systemadmin/SaveSystemProperties.do", settings);
            }
        } finally {
            if (ldapProperties != null) {
                ldapProperties.delete();
            }
            directory.shutDown(true);
        }
    }

    @Test
    public void aDirectoryUserIsSearchedImportedLogsInAndARosterIsChecked() throws Exception {
        WebBrowser user = new WebBrowser();
        user.post("/login/login.do", "login", uid, "password", "ldap-pw");
        // The directory accepts the password, but the user is not in the program yet, so the login
        // ends without a logout link.
        assertTrue("not imported yet", user.page.contains("self-registration is off") && !user.page.contains("id=\"logout\""));

        admin.get("/useradmin/LDAPAdd.do", "dispatch", "list", "searchField", "uid", "searchString", uid);
        assertTrue(admin.page, admin.page.contains(uid) && admin.page.contains("<td>Ldap</td><td>User</td>"));
        admin.post("/useradmin/LDAPAdd.do", "dispatch", "add", "selectedUids", uid);
        assertTrue("the import lists the imported user", admin.page.contains("id=\"users\"") && admin.page.contains(">" + uid + "</a>"));

        user.post("/login/login.do", "login", uid, "password", "wrong");
        assertFalse(user.page, user.page.contains("id=\"logout\""));
        user.post("/login/login.do", "login", uid, "password", "ldap-pw");
        assertTrue(user.page, user.page.contains("id=\"logout\""));

        // the roster is checked against the directory: its user is known (and kept, being logged
        // in), the database's own user is not
        admin.upload("/useradmin/RosterDelete.do", "rosterFile", "roster.csv", "login\n" + uid + "\n" + databaseUser.uid + "\n");
        assertTrue(admin.page, admin.page.contains("id=\"toKeep\">1<") && admin.page.contains("id=\"invalid\">1<"));
    }
}
