/*
 * Lists the hint penalties of one answer sheet item through the HintPenaltyDAO that the base
 * constructor hands to setDAO; a DAOException is rethrown as ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.hintpenalty;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.HintPenaltyDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.HintPenaltyDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.HintPenaltyDTO;

import java.util.List;

/**
 * Implements IHintPenaltyServiceProvider over HintPenaltyDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class HintPenaltyServiceProvider extends BaseServiceProvider implements IHintPenaltyServiceProvider {

    /**
     * Assigned during the superclass constructor; an initializer here would run afterwards and
     * undo that.
     */
    HintPenaltyDAO dao;

    public HintPenaltyServiceProvider() {
        super(new HintPenaltyDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (HintPenaltyDAO) dao;
    }

    @Override
    public List<HintPenaltyDTO> findByAnswerSheetItemId(long answerSheetItemId) throws ServiceProviderException {
        try {
            // Returns the DAO's list unchanged, keyed by answer sheet item id; unlike the
            // inherited operations, nothing is logged on failure.
            return dao.findByAnswerSheetItemId(answerSheetItemId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
