/*
 * Converts grade properties to their stored bytes and back again.
 */
package com.tallezo.velrenor.pm.usertype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class GradePropertiesConverterTest {

	@Test
	public void propertiesSurviveTheStoredBytes() throws Exception {
		Properties p = new Properties();
		p.setProperty("grade.1", "0.5");
		// The value holds a non-ASCII letter, an equals sign and a newline, and the round trip
		// must keep all of them unchanged.
		p.setProperty("comment", "Très bien = good\nline two");
		GradeProperties stored = new GradeProperties(GradePropertiesConverter.getGradeProperties(p).getBytes());
		assertEquals(p, GradePropertiesConverter.getProperties(stored));
	}

	@Test
	public void aRecordWithoutGradePropertiesHasNone() throws Exception {
		// A null stored value reads as empty properties.
		assertTrue(GradePropertiesConverter.getProperties(null).isEmpty());
	}
}
