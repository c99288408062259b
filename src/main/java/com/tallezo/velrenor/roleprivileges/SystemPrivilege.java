/*
 * Maps each system administration privilege to one flag of a RolePrivilegesDTO through the switch
 * in hasPrivilege; a null role holds none.
 */
package com.tallezo.velrenor.roleprivileges;

import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

/**
 * What a role may do in the system administration; each privilege is one flag of the role.
 */
public enum SystemPrivilege implements Privilege {

	/**
	 * Constants and switch cases must stay paired: a constant without a case falls to default and
	 * is refused.
	 */
	VIEW_USER,
	EDIT_USER,
	CREATE_USER,
	DELETE_USER,
	VIEW_CLASS,
	EDIT_CLASS,
	CREATE_CLASS,
	DELETE_CLASS,
	/**
	 * Roles have only a view privilege here; this enum has no edit, create or delete constant for
	 * them.
	 */
	VIEW_ROLE,
	VIEW_SYSTEM_STATUS,
	VIEW_SYSTEM_SETTINGS,
	VIEW_USER_FIELDS,
	VIEW_ACTIVE_USERS,
	VIEW_LOG_UTILITY,
	VIEW_USAGE;

	public boolean hasPrivilege(RolePrivilegesDTO role) {
		if (role == null) {
			return false;
		}
		switch (this) {
		case VIEW_USER:
			return role.isViewUser();
		case EDIT_USER:
			return role.isEditUser();
		case CREATE_USER:
			return role.isCreateUser();
		case DELETE_USER:
			return role.isDeleteUser();
		case VIEW_CLASS:
			return role.isViewClass();
		case EDIT_CLASS:
			return role.isEditClass();
		case CREATE_CLASS:
			return role.isCreateClass();
		case DELETE_CLASS:
			return role.isDeleteClass();
		case VIEW_ROLE:
			return role.isViewRole();
		case VIEW_SYSTEM_STATUS:
			return role.isViewSystemStatus();
		case VIEW_SYSTEM_SETTINGS:
			return role.isViewSystemSettings();
		case VIEW_USER_FIELDS:
			return role.isViewUserFields();
		case VIEW_ACTIVE_USERS:
			return role.isViewActiveUsers();
		case VIEW_LOG_UTILITY:
			return role.isViewLogUtility();
		case VIEW_USAGE:
			return role.isViewUsage();
		default:
			return false;
		}
	}
}
