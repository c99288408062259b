/*
 * Adds to GenericDAO role privilege lookup by id or name, and a list for several role types passed
 * as an int array.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

import java.util.List;

public interface RolePrivilegesDAO extends GenericDAO {
    RolePrivilegesDTO findById(long id) throws DAOException;

    RolePrivilegesDTO findByName(String name) throws DAOException;

    List<RolePrivilegesDTO> findByRoleType(int[] roleTypes) throws DAOException;
}
