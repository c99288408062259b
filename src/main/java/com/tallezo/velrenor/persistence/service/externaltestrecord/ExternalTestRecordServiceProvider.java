/*
 * Reads external test records by id, or by assignment, class and user, and deletes a user's
 * records. Each goes through one call on the ExternalTestRecordDAO from the base constructor, with
 * DAOException rethrown as ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.externaltestrecord;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.ExternalTestRecordDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.ExternalTestRecordDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ExternalTestRecordDTO;

/**
 * Implements IExternalTestRecordServiceProvider over ExternalTestRecordDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class ExternalTestRecordServiceProvider extends BaseServiceProvider implements IExternalTestRecordServiceProvider {

    /**
     * Filled by setDAO from the superclass constructor; an initializer would overwrite it.
     */
    ExternalTestRecordDAO dao;

    public ExternalTestRecordServiceProvider() {
        super(new ExternalTestRecordDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (ExternalTestRecordDAO) dao;
    }

    @Override
    public ExternalTestRecordDTO findByID(long id) throws ServiceProviderException {
        try {
            return dao.findByID(id);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public ExternalTestRecordDTO getRecordByUserAssignment(long assignmentId, long classId, long userId) throws ServiceProviderException {
        try {
            // The arguments go on in their declared order (assignment, class, then user); swapping
            // two of these longs would still compile but query the wrong record.
            return dao.getRecordByUserAssignment(assignmentId, classId, userId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void deleteByUserId(long userId) throws ServiceProviderException {
        try {
            // Takes only the user id, with no class or assignment to narrow it; failures are
            // wrapped without logging.
            dao.deleteByUserId(userId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
