/*
 * Carries out the instance service by forwarding each call unchanged to an InstanceDAO. Only
 * DAOException is caught and wrapped in ServiceProviderException, so callers see one checked
 * exception type; runtime exceptions pass through unwrapped. The DAO is held in the dao field,
 * which this class assigns only in setDAO and reads in every method, so it must be set before any
 * call.
 */
package com.tallezo.velrenor.persistence.service.instance;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.InstanceDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.InstanceDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.InstanceDTO;

import java.util.List;
import java.util.UUID;

/**
 * Implements IInstanceServiceProvider over InstanceDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class InstanceServiceProvider extends BaseServiceProvider implements IInstanceServiceProvider {

    InstanceDAO dao;

    public InstanceServiceProvider() {
        super(new InstanceDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // The cast throws ClassCastException for any DAO that is not an InstanceDAO.
        this.dao = (InstanceDAO) dao;
    }

    @Override
    public InstanceDTO getInstance(UUID uid) throws ServiceProviderException {
        try {
            return dao.getInstance(uid);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<InstanceDTO> findInstances() throws ServiceProviderException {
        try {
            return dao.findInstances();
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void saveInstance(InstanceDTO instance) throws ServiceProviderException {
        try {
            dao.save(instance);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
