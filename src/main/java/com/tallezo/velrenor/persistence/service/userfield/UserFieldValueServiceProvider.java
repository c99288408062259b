/*
 * Serves a user's profile field values by passing each call to a UserFieldValueDAO and rethrowing
 * any DAOException as ServiceProviderException with the original as cause. The base class receives
 * the JDBC DAO, and setDAO keeps a typed reference here that dao() and both operations read.
 */
package com.tallezo.velrenor.persistence.service.userfield;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.UserFieldValueDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.UserFieldValueDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.UserFieldValueDTO;

import java.util.List;

/**
 * Implements IUserFieldValueServiceProvider over UserFieldValueDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class UserFieldValueServiceProvider extends BaseServiceProvider implements IUserFieldValueServiceProvider {

    /**
     * Left without an initializer so a value set through setDAO while super() runs survives; until
     * it is set, both operations throw NullPointerException.
     */
    UserFieldValueDAO dao;

    public UserFieldValueServiceProvider() {
        super(new UserFieldValueDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // Throws ClassCastException for any other kind of GenericDAO.
        this.dao = (UserFieldValueDAO) dao;
    }

    @Override
    public List<UserFieldValueDTO> getUserFieldValues(long userId) throws ServiceProviderException {
        try {
            return dao.getUserFieldValues(userId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void deleteByUserId(long userId) throws ServiceProviderException {
        try {
            dao.deleteByUserId(userId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
