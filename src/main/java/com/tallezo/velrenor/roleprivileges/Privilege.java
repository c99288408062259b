package com.tallezo.velrenor.roleprivileges;

import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

/**
 * Something a role may be allowed to do.
 */
public interface Privilege {

	/** Tells whether the role holds this privilege; no role holds none. */
	boolean hasPrivilege(RolePrivilegesDTO role);
}
