/*
 * Checks the profile service on the test database. A profile made by TestDatabase.createUser is
 * found by login and by id, updated and deleted. A second profile with the same login is refused
 * with ServiceProviderException, while the first stays readable. Each test selects the test
 * database in setUp before using the factory.
 */
package com.tallezo.velrenor.persistence.service.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.UserDTO;

import org.junit.Before;
import org.junit.Test;

public class VelreNorProfileServiceProviderTest {

	@Before
	public void setUp() {
		TestDatabase.use();
	}

	@Test
	public void createFindUpdateAndDeleteProfile() throws Exception {
		IProfileServiceProvider service = ServiceFactory.profileService();
		UserDTO user = TestDatabase.createUser("pt");
		assertTrue(user.getId() > 0);

		UserDTO found = service.findProfileByLogin(user.getUid());
		assertEquals(user.getId(), found.getId());
		// The surname Lee is set by createUser, not by this test.
		assertEquals("Lee", found.getSn());

		found.setGivenName("Anna");
		service.updateProfile(found);
		assertEquals("Anna", service.findProfileById(user.getId()).getGivenName());

		service.deleteProfile(found);
		// After deletion the login lookup returns null rather than throwing.
		assertNull(service.findProfileByLogin(user.getUid()));
	}

	@Test
	public void duplicateLoginIsRefusedAndRolledBack() throws Exception {
		IProfileServiceProvider service = ServiceFactory.profileService();
		UserDTO user = TestDatabase.createUser("pd");
		UserDTO twin = new UserDTO();
		// The twin copies only the uid, which is the login lookup key, and sets its own password.
		twin.setUid(user.getUid());
		twin.setUserPassword("secret2");
		try {
			service.createProfile(twin);
			fail("a second profile with the same login was stored");
		} catch (ServiceProviderException expected) {
		}
		// the failed insert left the session usable and the first profile as it was
		assertEquals(user.getId(), service.findProfileByLogin(user.getUid()).getId());
		// Deletes the profile it made, so the login is not left behind in the shared test
		// database.
		service.deleteProfile(user);
	}
}
