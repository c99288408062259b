package com.tallezo.velrenor.persistence.service.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.persistence.dao.jdbc.ClassDAOJdbc;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.roster.AbstractVelreNorRosterServiceProvider.VALIDATE_HEADER_CODES;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.struts.upload.FormFile;
import org.junit.Before;
import org.junit.Test;

public class VelreNorRosterServiceProviderTest {

	@Before
	public void setUp() {
		TestDatabase.use();
	}

	private static VelreNorRosterServiceProvider roster(final String csv) throws Exception {
		VelreNorRosterServiceProvider roster = new VelreNorRosterServiceProvider();
		roster.setMaxRole(ServiceFactory.rolePrivilegesService().findById(1));
		roster.setRosterFile(new FormFile() {
			public String getContentType() { return "text/csv"; }
			public void setContentType(String contentType) { }
			public int getFileSize() { return csv.length(); }
			public void setFileSize(int size) { }
			public String getFileName() { return "roster.csv"; }
			public void setFileName(String name) { }
			public byte[] getFileData() { return csv.getBytes(); }
			public InputStream getInputStream() { return new ByteArrayInputStream(csv.getBytes()); }
			public void destroy() { }
		});
		return roster;
	}

	@Test
	public void uploadedRosterIsValidatedSavedAndRegistered() throws Exception {
		String login = "rs" + System.nanoTime();
		VelreNorRosterServiceProvider roster = roster("login,first,last,email,role\n"
				+ login + ",Ann,Lee," + login + "@example.org,Student\n");
		assertEquals(VALIDATE_HEADER_CODES.NO_ERRORS, roster.validateHeader());
		RosterValidationBean bean = roster.validate(false);
		assertTrue(bean.isInvalidProfilesEmpty());
		assertEquals(1, bean.getProfilesToCreate().size());

		bean.setAllowCreate(true);
		ClassDTO cls = new ClassDTO();
		cls.setName("Roster " + login);
		new ClassDAOJdbc().save(cls);
		roster.register(roster.save(bean), cls);

		UserDTO user = ServiceFactory.profileService().findProfileByLogin(login);
		assertEquals("Lee", user.getSn());
		assertEquals(4, ServiceFactory.userRolesInClassesService().findUserInClass(cls.getCid(), user.getId()).getRoleId());
		ServiceFactory.userRolesInClassesService().removeProfileFromClass(user.getId(), cls.getCid());
		ServiceFactory.profileService().deleteProfile(user);
	}

	@Test
	public void headerWithoutLoginIsRefused() throws Exception {
		assertEquals(VALIDATE_HEADER_CODES.MISSING_LOGIN, roster("first,last\nAnn,Lee\n").validateHeader());
	}
}
