/*
 * Drives the roster upload service with a CSV file held in memory. The header is checked, the
 * lines are validated into a RosterValidationBean, and the bean is saved and its profiles
 * registered in a class, in that order. The service reads the current request through UTF8Filter's
 * thread-local web context, so setUp fills that context with a proxy request and tearDown clears
 * it. This keeps later tests on the same thread from seeing a stale context.
 */
package com.tallezo.velrenor.persistence.service.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.ServiceTestData;
import com.tallezo.velrenor.persistence.service.roster.AbstractVelreNorRosterServiceProvider.VALIDATE_HEADER_CODES;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;

import com.tallezo.velrenor.utilities.web.DefaultWebContext;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.upload.FormFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VelreNorRosterServiceProviderTest {

	@Before
	public void setUp() throws Exception {
		TestDatabase.use();
		// The context wraps the proxy request, and its other two constructor arguments are null.
		webContext().set(new DefaultWebContext(request(), null, null));
	}

	@After
	public void tearDown() throws Exception {
		// remove() drops the thread's entry entirely, so no request is left behind for later
		// tests.
		webContext().remove();
	}

	/** The roster is saved inside a request to http://localhost:8080/velrenor/, as UTF8Filter sets it up. */
	@SuppressWarnings("unchecked")
	private static ThreadLocal<DefaultWebContext> webContext() throws Exception {
		// The field is private and static, so reading it needs setAccessible, and get takes null
		// as the instance.
		Field field = UTF8Filter.class.getDeclaredField("threadLocalWebContext");
		field.setAccessible(true);
		return (ThreadLocal<DefaultWebContext>) field.get(null);
	}

	/**
	 * A dynamic proxy answers only port 8080, scheme http, server localhost and context path
	 * /velrenor, and every other method returns null.
	 */
	private static HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						return name.equals("getServerPort") ? (Object) 8080 : name.equals("getScheme") ? "http"
								: name.equals("getServerName") ? "localhost" : name.equals("getContextPath") ? "/velrenor" : null;
					}
				});
	}

	/**
	 * Builds a service over an in-memory FormFile of the CSV text, with role 1 as its max role.
	 * The file size is the string length while the bytes use the platform default charset, so the
	 * two agree for single-byte text such as these ASCII rows.
	 */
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
		// A header with login, first, last, email and role columns passes with NO_ERRORS.
		assertEquals(VALIDATE_HEADER_CODES.NO_ERRORS, roster.validateHeader());
		RosterValidationBean bean = roster.validate(false);
		assertTrue(bean.isInvalidProfilesEmpty());
		// The one new login gives one profile to create and no invalid lines.
		assertEquals(1, bean.getProfilesToCreate().size());

		// Creation is allowed on the bean before save is called.
		bean.setAllowCreate(true);
		ClassDTO cls = ServiceTestData.newClass();
		// What save returns is passed straight to register, which enrolls it in the new class.
		roster.register(roster.save(bean), cls);

		UserDTO user = ServiceFactory.profileService().findProfileByLogin(login);
		assertEquals("Lee", user.getSn());
		// The Student role cell places the user in the class with role id 4.
		assertEquals(4, ServiceFactory.userRolesInClassesService().findUserInClass(cls.getCid(), user.getId()).getRoleId());
		// Cleanup removes the class membership first, then deletes the profile.
		ServiceFactory.userRolesInClassesService().removeProfileFromClass(user.getId(), cls.getCid());
		ServiceFactory.profileService().deleteProfile(user);
	}

	/**
	 * With generation off, an empty password cell still gets a password, so the line the check
	 * counts valid is saved; a line with no password at all is counted invalid.
	 */
	@Test
	public void checkedPasswordsMatchWhatIsSaved() throws Exception {
		String login = "rp" + System.nanoTime();
		VelreNorRosterServiceProvider roster = roster("login,first,last,email,password\n" + login + ",Ann,Lee," + login + "@example.org,\n");
		// Password generation is off, yet the empty password cell still ends up as a non-empty
		// stored password, as the length check below shows.
		roster.setGeneratePasswords(false);
		roster.validateHeader();
		RosterValidationBean bean = roster.validate(false);
		assertTrue(bean.isInvalidProfilesEmpty());
		bean.setAllowCreate(true);
		roster.save(bean);
		UserDTO user = ServiceFactory.profileService().findProfileByLogin(login);
		assertTrue(user.getUserPassword().length() > 0);
		ServiceFactory.profileService().deleteProfile(user);

		// A second login, with the suffix b, in a file that has no password column at all.
		roster = roster("login,first,last,email\n" + login + "b,Ann,Lee," + login + "b@example.org\n");
		roster.setGeneratePasswords(false);
		roster.validateHeader();
		bean = roster.validate(false);
		// Without a password column and with generation off, the line is counted once under
		// INVALID_PASSWORD_FIELD and nothing is queued for creation.
		assertEquals(1, bean.getInvalidProfiles().get("INVALID_PASSWORD_FIELD").getCount());
		assertTrue(bean.getProfilesToCreate().isEmpty());
	}

	@Test
	public void headerWithoutLoginIsRefused() throws Exception {
		// A header with no login column is refused with MISSING_LOGIN.
		assertEquals(VALIDATE_HEADER_CODES.MISSING_LOGIN, roster("first,last\nAnn,Lee\n").validateHeader());
	}
}
