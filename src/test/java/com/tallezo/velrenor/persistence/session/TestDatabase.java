package com.tallezo.velrenor.persistence.session;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.UserDTO;

/**
 * Test helper: outside Tomcat there is no JNDI, so Session gets a pool on the PostgreSQL
 * database named by the system property velrenor.jdbc.url (schema and seed loaded), and the
 * system properties are read from it as at start-up.
 */
public class TestDatabase {

	private static boolean ready;

	public static synchronized void use() {
		if (ready) {
			return;
		}
		org.apache.tomcat.jdbc.pool.DataSource dataSource = new org.apache.tomcat.jdbc.pool.DataSource();
		dataSource.setDriverClassName("org.postgresql.Driver");
		dataSource.setUrl(System.getProperty("velrenor.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/velrenor"));
		dataSource.setUsername(System.getProperty("velrenor.jdbc.user", "postgres"));
		Session.setDataSource(dataSource);
		VelreNorSystemConfiguration.initialize();
		ready = true;
	}

	/** Creates a profile with a login no other test run uses. */
	public static UserDTO createUser(String prefix) throws Exception {
		UserDTO user = new UserDTO();
		user.setUid(prefix + System.nanoTime());
		user.setGivenName("Ann");
		user.setSn("Lee");
		user.setEmail(user.getUid() + "@example.org");
		user.setUserPassword("secret1");
		user.setSystemRoleId(4);
		return ServiceFactory.profileService().createProfile(user);
	}
}
