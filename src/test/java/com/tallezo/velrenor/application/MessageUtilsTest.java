/*
 * Checks MessageUtils.getMessage: placeholders filled in order from the arguments, an unknown key
 * returned as its own text, and a permission name used as a key.
 */
package com.tallezo.velrenor.application;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageUtilsTest {

	@Test
	public void fillsThePlaceholdersWithTheArguments() {
		assertEquals("Invalid field number: 3, 2",
				MessageUtils.getMessage("Blanks.InvalidFieldNumber", new Object[] { "3", "2" }));
	}

	@Test
	public void givesAMissingKeyBackAsItsText() {
		assertEquals("No such key here", MessageUtils.getMessage("No such key here"));
		// Arguments given with an unknown key are not used; the key comes back unchanged.
		assertEquals("No.Such.Key", MessageUtils.getMessage("No.Such.Key", new Object[] { "x" }));
	}

	@Test
	public void keysOfThePermissionNamesExist() {
		assertEquals("Allow new test", MessageUtils.getMessage("ALLOW_NEW_TEST"));
	}
}
