/*
 * Tests Searcher and TaLdapProperties against an UnboundID in-memory directory that runs once for
 * the whole class. The static settings hold the connection and attribute mapping, including a
 * student id parser. Each test locates jdoe through a Searcher and checks the DN, the mapped
 * attributes or a password bind on the hit's container.
 */
package com.tallezo.velrenor.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.ldap.LdapName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Directory users on an in-memory LDAP server: a user is found by login with the attributes
 * ldap.properties maps, and a bind with the wrong password is refused.
 */
public class SearcherTest {

    private static InMemoryDirectoryServer server;
    /**
     * Shared by all tests. A test that needs other settings clones it first, so the shared copy
     * stays unchanged.
     */
    private static final Properties settings = new Properties();
    private static TaLdapProperties properties;

    @BeforeClass
    public static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
        // Port 0 lets the system choose a free port, which getListenPort reads for the url.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe",
                "cn: Jane Doe", "sn: Doe", "givenName: Jane", "mail: jdoe@example.com",
                "employeeNumber: S-1234", "userPassword: pw1");
        server.startListening();

        Properties ldap = settings;
        ldap.setProperty("url", "ldap://127.0.0.1:" + server.getListenPort());
        ldap.setProperty("base", "dc=example,dc=com");
        ldap.setProperty("searchUser", "cn=admin,dc=example,dc=com");
        ldap.setProperty("searchPassword", "secret");
        ldap.setProperty("loginAttribute", "uid");
        ldap.setProperty("attribute.uid", "uid");
        ldap.setProperty("attribute.givenName", "givenName");
        ldap.setProperty("attribute.sn", "sn");
        ldap.setProperty("attribute.email", "mail");
        ldap.setProperty("attribute.studentID", "employeeNumber");
        // The parser keeps the regex group, so "S-1234" maps to studentID "1234".
        ldap.setProperty("attribute.studentID.parser", "S-(\\d+)");
        // Searching starts from the people container under the base.
        ldap.setProperty("Container1.base", "ou=people");
        properties = new TaLdapProperties(ldap, new Properties());
    }

    @AfterClass
    public static void stopDirectory() {
        server.shutDown(true);
    }

    @Test
    public void userIsFoundWithMappedAttributes() throws Exception {
        Searcher searcher = new Searcher(properties);
        assertTrue(searcher.verify());
        Searcher.LocateHitInfo hit = searcher.locate("jdoe");
        assertEquals("uid=jdoe,ou=people,dc=example,dc=com", hit.getDn());
        TaAttributeCollection attrs = hit.getTaAttributes();
        assertEquals("jdoe", attrs.get("uid"));
        assertEquals("jdoe@example.com", attrs.get("email"));
        assertEquals("1234", attrs.get("studentID"));
        // An unknown login gives null rather than an exception.
        assertNull(searcher.locate("nobody"));
    }

    @Test
    public void anAttributeMappedWithTheLdapPrefixIsRead() throws Exception {
        Properties prefixed = (Properties) settings.clone();
        // The "ldap." prefix on the mapped name still reads the mail attribute.
        prefixed.setProperty("attribute.email", "ldap.mail");
        Searcher.LocateHitInfo hit = new Searcher(new TaLdapProperties(prefixed, new Properties())).locate("jdoe");
        assertEquals("jdoe@example.com", hit.getTaAttributes().get("email"));
    }

    @Test
    public void bindChecksThePassword() throws Exception {
        Searcher.LocateHitInfo hit = new Searcher(properties).locate("jdoe");
        // The right password binds, and the returned connection is closed. The wrong one must
        // throw AuthenticationException, otherwise fail ends the test.
        hit.getContainer().bindUser(new LdapName(hit.getDn()), "pw1").close();
        try {
            hit.getContainer().bindUser(new LdapName(hit.getDn()), "wrong");
            fail("wrong password accepted");
        } catch (AuthenticationException expected) {
        }
    }
}
