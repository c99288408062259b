/*
 * Service contract for reading role-privilege records, one at a time by numeric id or by name, or
 * as a list of every role whose type appears in the given array of role types.
 */
package com.tallezo.velrenor.persistence.service.roleprivileges;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

import java.util.List;

/**
 * Roles and their privileges.
 */
public interface IRolePrivilegesServiceProvider extends IBaseServiceProvider {
    RolePrivilegesDTO findById(long id) throws ServiceProviderException;

    RolePrivilegesDTO findByName(String name) throws ServiceProviderException;

    List<RolePrivilegesDTO> findByRoleType(int[] roleTypes) throws ServiceProviderException;
}
