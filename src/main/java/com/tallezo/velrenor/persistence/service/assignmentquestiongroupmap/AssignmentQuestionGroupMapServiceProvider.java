/*
 * Links questions to assignment question groups: callers pass both DTOs, and the provider forwards
 * only their numeric ids to the AssignmentQuestionGroupMapDAO, wrapping DAOException in
 * ServiceProviderException. The DAO comes from the base constructor through setDAO.
 */
package com.tallezo.velrenor.persistence.service.assignmentquestiongroupmap;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentQuestionGroupMapDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.AssignmentQuestionGroupMapDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentQuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

/**
 * Implements IAssignmentQuestionGroupMapServiceProvider over AssignmentQuestionGroupMapDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class AssignmentQuestionGroupMapServiceProvider extends BaseServiceProvider implements IAssignmentQuestionGroupMapServiceProvider {

    /**
     * Filled by setDAO during super(...); an initializer here would run afterwards and replace it.
     */
    AssignmentQuestionGroupMapDAO dao;

    public AssignmentQuestionGroupMapServiceProvider() {
        super(new AssignmentQuestionGroupMapDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (AssignmentQuestionGroupMapDAO) dao;
    }

    @Override
    public void addQuestionToGroup(QuestionDTO question, AssignmentQuestionGroupDTO group) throws ServiceProviderException {
        try {
            // Only getId() of each DTO is used, so both must carry their stored ids; a null
            // argument fails with NullPointerException before the DAO is reached.
            dao.addQuestionToGroup(question.getId(), group.getId());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
