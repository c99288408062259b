/*
 * Lists a question's hints through the HintDAO that the base constructor passes to setDAO,
 * rethrowing DAOException as ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.hint;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.HintDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.HintDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.HintDTO;

import java.util.List;

/**
 * Implements IHintServiceProvider over HintDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class HintServiceProvider extends BaseServiceProvider implements IHintServiceProvider {

    /**
     * Set during super(...) by setDAO; it must stay without an initializer so that the value
     * survives.
     */
    HintDAO dao;

    public HintServiceProvider() {
        super(new HintDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (HintDAO) dao;
    }

    /**
     * The hints of the question, in order.
     */
    @Override
    public List<HintDTO> findByQuestionId(long questionId) throws ServiceProviderException {
        try {
            // Hands back the DAO's list directly; any ordering comes from the DAO, and none is
            // applied here.
            return dao.findByQuestionId(questionId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
