/*
 * Serves the list of profile field definitions by handing the call to a UserFieldDAO and
 * rethrowing any DAOException as ServiceProviderException. The JDBC DAO is passed to the base
 * class, and this class keeps its own typed reference through setDAO.
 */
package com.tallezo.velrenor.persistence.service.userfield;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.UserFieldDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.UserFieldDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.UserFieldDTO;

import java.util.List;

/**
 * Implements IUserFieldServiceProvider over UserFieldDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class UserFieldServiceProvider extends BaseServiceProvider implements IUserFieldServiceProvider {

    /**
     * Has no initializer, so a value set by setDAO during the super() call is not reset once the
     * constructor body runs.
     */
    UserFieldDAO dao;

    public UserFieldServiceProvider() {
        super(new UserFieldDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (UserFieldDAO) dao;
    }

    @Override
    public List<UserFieldDTO> getUserFields() throws ServiceProviderException {
        try {
            return dao.getUserFields();
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
