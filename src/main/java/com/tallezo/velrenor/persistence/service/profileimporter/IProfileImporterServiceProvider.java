package com.tallezo.velrenor.persistence.service.profileimporter;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm;

import java.util.Set;

/**
 * Finds profiles in the directory (LDAP) to import as users.
 */
public interface IProfileImporterServiceProvider {
    Set<UserActionForm> findByProfile(UserActionForm profile) throws ServiceProviderException;
}
