package com.tallezo.velrenor.roleprivileges;

import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

/**
 * What a role may do with its own profile; each privilege is one flag of the role.
 */
public enum ProfilePrivilege implements Privilege {

	EDIT_PROFILE,
	VIEW_GRADEBOOK,
	VIEW_GRADE_REPORT;

	public boolean hasPrivilege(RolePrivilegesDTO role) {
		if (role == null) {
			return false;
		}
		switch (this) {
		case EDIT_PROFILE:
			return role.isEditProfile();
		case VIEW_GRADEBOOK:
			return role.isViewProfileGradebook();
		case VIEW_GRADE_REPORT:
			return role.isViewProfileGradeReports();
		default:
			return false;
		}
	}
}
