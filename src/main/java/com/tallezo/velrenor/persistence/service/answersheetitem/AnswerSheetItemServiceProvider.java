/*
 * Adapts the answer-sheet-item DAO to the service interface. Every public method forwards its
 * arguments unchanged to the same-named DAO method and turns a checked DAOException into a
 * ServiceProviderException; other exceptions pass through untouched. Within this class the typed
 * dao field is filled only by setDAO, and all four DAO calls depend on it.
 */
package com.tallezo.velrenor.persistence.service.answersheetitem;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AnswerSheetItemDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.AnswerSheetItemDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;

import java.util.List;

/**
 * Implements IAnswerSheetItemServiceProvider over AnswerSheetItemDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class AnswerSheetItemServiceProvider extends BaseServiceProvider implements IAnswerSheetItemServiceProvider {

    /**
     * Holds the DAO as its specific type, so the entity-specific calls below need no cast; dao()
     * returns it to the base class as a GenericDAO.
     */
    AnswerSheetItemDAO dao;

    public AnswerSheetItemServiceProvider() {
        super(new AnswerSheetItemDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // The cast throws ClassCastException for a GenericDAO that is not an AnswerSheetItemDAO.
        this.dao = (AnswerSheetItemDAO) dao;
    }

    /**
     * The items of the test record, in question order (the answer sheet of TestRecordDTO).
     */
    @Override
    public List<AnswerSheetItemDTO> findByTestRecord(long testRecordId) throws ServiceProviderException {
        try {
            return dao.findByTestRecord(testRecordId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void deleteByTestRecord(long testRecordId) throws ServiceProviderException {
        try {
            dao.deleteByTestRecord(testRecordId);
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

    @Override
    public boolean isCOCTestCompleted(long testRecordId) throws ServiceProviderException {
        try {
            // The DAO's boolean is returned as is; only the exception type changes on failure.
            return dao.isCOCTestCompleted(testRecordId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
