package com.tallezo.velrenor.roleprivileges;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

/**
 * The roles that the system itself hands out.
 */
public final class RolePrivileges {

	/** Id of the system's own administrator role. */
	private static final long ADMINISTRATOR_ROLE = 1L;

	private RolePrivileges() {
	}

	/** The role of a user who has none in the class: the anonymous (guest) role. */
	public static RolePrivilegesDTO getGuest() {
		return find(VelreNorSystemConfiguration.getANONYMOUS_ROLE());
	}

	public static RolePrivilegesDTO getAdministrator() {
		return find(ADMINISTRATOR_ROLE);
	}

	private static RolePrivilegesDTO find(long id) {
		try {
			return ServiceFactory.rolePrivilegesService().findById(id);
		} catch (ServiceProviderException e) {
			throw new IllegalStateException("Cannot load role " + id, e);
		}
	}
}
