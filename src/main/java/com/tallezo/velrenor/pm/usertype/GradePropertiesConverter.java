package com.tallezo.velrenor.pm.usertype;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Turns grading properties into the bytes of a GradeProperties and back.
 */
public final class GradePropertiesConverter {

	private GradePropertiesConverter() {
	}

	public static GradeProperties getGradeProperties(Properties properties) throws IOException {
		if (properties == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		properties.store(out, null);
		return new GradeProperties(out.toByteArray());
	}

	/**
	 * Returns the properties held in the bytes; none for a record without grade properties.
	 */
	public static Properties getProperties(GradeProperties gradeProperties) throws IOException {
		Properties properties = new Properties();
		if (gradeProperties != null && gradeProperties.getBytes() != null) {
			properties.load(new ByteArrayInputStream(gradeProperties.getBytes()));
		}
		return properties;
	}
}
