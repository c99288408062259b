/*
 * Changes the timeZone property through updateProperties and checks the new value, as well as that
 * an update also stores PROPERTIES_UPDATED. It then puts the first value back; an unknown key
 * gives null.
 */
package com.tallezo.velrenor.persistence.service.systemproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.session.TestDatabase;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class SystemPropertyServiceProviderTest {

	@Before
	public void setUp() {
		TestDatabase.use();
	}

	@Test
	public void updatePropertiesStoresValuesAndTheUpdateTime() throws Exception {
		ISystemPropertyServiceProvider service = ServiceFactory.systemPropertyService();
		String before = service.findByKey("timeZone").getValue();

		service.updateProperties(Collections.singletonMap("timeZone", "PST"));
		assertEquals("PST", service.findByKey("timeZone").getValue());
		assertNotNull(service.findByKey("PROPERTIES_UPDATED"));

		// Restoring the value read at the start leaves the shared database as other tests expect
		// to find it.
		service.updateProperties(Collections.singletonMap("timeZone", before));
		assertEquals(before, service.findByKey("timeZone").getValue());
		assertNull(service.findByKey("NO_SUCH_PROPERTY"));
	}
}
