/*
 * Grants a role to a new profile in a new class and reads it back two ways: by class and user, and
 * as the user's only class. It then removes the role and deletes the profile.
 */
package com.tallezo.velrenor.persistence.service.userrolesinclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.ServiceTestData;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class UserRolesInClassesServiceProviderTest {

	@Before
	public void setUp() {
		TestDatabase.use();
	}

	@Test
	public void grantFindAndRemoveRoleInClass() throws Exception {
		IUserRolesInClassesServiceProvider service = ServiceFactory.userRolesInClassesService();
		UserDTO user = TestDatabase.createUser("ur");
		ClassDTO cls = ServiceTestData.newClass();

		service.grantRole(4, user.getId(), cls.getCid());
		UserRolesInClassesDTO role = service.findUserInClass(cls.getCid(), user.getId());
		assertEquals(4, role.getRoleId());
		// The profile is new, so the role just granted is its only class membership.
		List<UserRolesInClassesDTO> classes = service.findClassesForUser(user.getId());
		assertEquals(1, classes.size());
		assertEquals(cls.getCid(), classes.get(0).getClassId());

		// Removing the role makes the lookup by class and user return null; the profile is deleted
		// afterwards so it does not linger.
		service.removeProfileFromClass(user.getId(), cls.getCid());
		assertNull(service.findUserInClass(cls.getCid(), user.getId()));
		ServiceFactory.profileService().deleteProfile(user);
	}
}
