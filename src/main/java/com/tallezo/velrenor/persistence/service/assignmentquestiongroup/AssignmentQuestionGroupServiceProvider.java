/*
 * Looks up assignment question groups by UUID through the AssignmentQuestionGroupDAO given to the
 * base constructor, rethrowing DAOException as ServiceProviderException. Save, delete and id
 * lookups come from BaseServiceProvider via dao().
 */
package com.tallezo.velrenor.persistence.service.assignmentquestiongroup;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentQuestionGroupDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.AssignmentQuestionGroupDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentQuestionGroupDTO;

import java.util.UUID;

/**
 * Implements IAssignmentQuestionGroupServiceProvider over AssignmentQuestionGroupDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class AssignmentQuestionGroupServiceProvider extends BaseServiceProvider implements IAssignmentQuestionGroupServiceProvider {

    /**
     * setDAO assigns this during the superclass constructor; it stays without an initializer so
     * that the assignment is not overwritten when this class's initializers run.
     */
    AssignmentQuestionGroupDAO dao;

    public AssignmentQuestionGroupServiceProvider() {
        super(new AssignmentQuestionGroupDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (AssignmentQuestionGroupDAO) dao;
    }

    @Override
    public AssignmentQuestionGroupDTO findByUid(UUID uid) throws ServiceProviderException {
        try {
            // Returns whatever the DAO returns for the UUID, unchanged.
            return dao.findByUid(uid);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
