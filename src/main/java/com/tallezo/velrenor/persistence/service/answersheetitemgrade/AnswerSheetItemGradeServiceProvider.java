/*
 * Forwards each grade-history call to the same-named AnswerSheetItemGradeDAO method and converts
 * only DAOException into ServiceProviderException. Results and arguments pass through unchanged.
 */
package com.tallezo.velrenor.persistence.service.answersheetitemgrade;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AnswerSheetItemGradeDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.AnswerSheetItemGradeDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemGradeDTO;

import java.util.List;

/**
 * Implements IAnswerSheetItemGradeServiceProvider over AnswerSheetItemGradeDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class AnswerSheetItemGradeServiceProvider extends BaseServiceProvider implements IAnswerSheetItemGradeServiceProvider {

    /**
     * Assigned only by setDAO; the three public methods dereference it, so they depend on setDAO
     * having run with a non-null DAO.
     */
    AnswerSheetItemGradeDAO dao;

    public AnswerSheetItemGradeServiceProvider() {
        // Hands a new JDBC DAO to BaseServiceProvider; this class itself never calls setDAO.
        super(new AnswerSheetItemGradeDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // A narrowing cast: a GenericDAO of another kind fails here with ClassCastException rather
        // than at a later call.
        this.dao = (AnswerSheetItemGradeDAO) dao;
    }

    @Override
    public List<AnswerSheetItemGradeDTO> findByAnswerSheetItemId(long answerSheetItemId) throws ServiceProviderException {
        try {
            return dao.findByAnswerSheetItemId(answerSheetItemId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void deleteByTestRecord(long testRecordId) throws ServiceProviderException {
        try {
            // Deletes by test record, the same key the answer-sheet-item provider uses for its own
            // deleteByTestRecord.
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
}
