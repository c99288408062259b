package com.tallezo.velrenor.persistence.service.roster.beans;

import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;

/**
 * A profile paired with the role it is to be registered with. Ordered by login, then role id, so
 * a set holds each pair once.
 */
public class UserAndRole implements Comparable<UserAndRole> {

	private final UserDTO userDTO;
	private final RolePrivilegesDTO role;

	public UserAndRole(UserDTO userDTO, RolePrivilegesDTO role) {
		this.userDTO = userDTO;
		this.role = role;
	}

	public UserDTO getUserDTO() {
		return userDTO;
	}

	public RolePrivilegesDTO getRole() {
		return role;
	}

	public int compareTo(UserAndRole other) {
		int byLogin = String.valueOf(userDTO.getUid()).compareTo(String.valueOf(other.userDTO.getUid()));
		return byLogin != 0 ? byLogin : Long.compare(role.getId(), other.role.getId());
	}
}
