/*
 * Checks which actions a permission set to one authorization type allows: combined types allow
 * each action they join, and single types allow only their own.
 */
package com.tallezo.velrenor.pm.dto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gateway.Gateway.AUTHORIZATION_TYPE;

import org.junit.Test;

public class StudentAssignmentPermissionsDTOTest {

	/**
	 * Builds a permission holding only the given type, so each assertion tests one stored type.
	 */
	private static StudentAssignmentPermissionsDTO allowing(AUTHORIZATION_TYPE type) {
		StudentAssignmentPermissionsDTO permission = new StudentAssignmentPermissionsDTO();
		permission.setActionAllowed(type);
		return permission;
	}

	@Test
	public void combinedPermissionsAllowEachOfTheirActions() {
		StudentAssignmentPermissionsDTO startAndGrade = allowing(AUTHORIZATION_TYPE.ALLOW_START_AND_GRADE);
		assertTrue(startAndGrade.isActionAllowed(AUTHORIZATION_TYPE.ALLOW_NEW_TEST));
		assertTrue(startAndGrade.isActionAllowed(AUTHORIZATION_TYPE.ALLOW_GRADING));
		// Start-and-grade does not include re-entry; only the re-entry-and-grade type adds it.
		assertFalse(startAndGrade.isActionAllowed(AUTHORIZATION_TYPE.ALLOW_RE_ENTRY));
		assertTrue(allowing(AUTHORIZATION_TYPE.ALLOW_RE_ENTRY_AND_GRADE).isActionAllowed(AUTHORIZATION_TYPE.ALLOW_RE_ENTRY));
	}

	@Test
	public void singlePermissionsAllowOnlyTheirOwnAction() {
		assertTrue(allowing(AUTHORIZATION_TYPE.ALLOW_GRADING).isActionAllowed(AUTHORIZATION_TYPE.ALLOW_GRADING));
		assertFalse(allowing(AUTHORIZATION_TYPE.ALLOW_NEW_TEST).isActionAllowed(AUTHORIZATION_TYPE.ALLOW_GRADING));
		// ALLOW_NOTHING does not allow even a new test.
		assertFalse(allowing(AUTHORIZATION_TYPE.ALLOW_NOTHING).isActionAllowed(AUTHORIZATION_TYPE.ALLOW_NEW_TEST));
	}
}
