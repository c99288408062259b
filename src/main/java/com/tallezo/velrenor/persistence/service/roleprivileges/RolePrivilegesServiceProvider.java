/*
 * Each lookup passes its argument to the DAO as is and returns the DAO's result with no check or
 * copy. Only DAOException is caught, so runtime exceptions reach the caller unwrapped. The JDBC
 * DAO is built in the constructor and handed to the superclass constructor, while the typed field
 * that the lookups read is filled only through setDAO.
 */
package com.tallezo.velrenor.persistence.service.roleprivileges;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.RolePrivilegesDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.RolePrivilegesDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

import java.util.List;

/**
 * Implements IRolePrivilegesServiceProvider over RolePrivilegesDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class RolePrivilegesServiceProvider extends BaseServiceProvider implements IRolePrivilegesServiceProvider {

    /**
     * Assigned only in setDAO. Each lookup dereferences it without a null check, so a lookup made
     * while it is still null throws NullPointerException.
     */
    RolePrivilegesDAO dao;

    public RolePrivilegesServiceProvider() {
        super(new RolePrivilegesDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // The cast accepts only a RolePrivilegesDAO; any other GenericDAO throws
        // ClassCastException here.
        this.dao = (RolePrivilegesDAO) dao;
    }

    @Override
    public RolePrivilegesDTO findById(long id) throws ServiceProviderException {
        try {
            return dao.findById(id);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public RolePrivilegesDTO findByName(String name) throws ServiceProviderException {
        try {
            return dao.findByName(name);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<RolePrivilegesDTO> findByRoleType(int[] roleTypes) throws ServiceProviderException {
        try {
            // The roleTypes array goes to the DAO unchanged, and how an empty or null array is
            // treated is left to the DAO.
            return dao.findByRoleType(roleTypes);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
