/*
 * Links assignments to question groups through an AssignmentGroupMapDAO. Adding a link unpacks the
 * assignment and group DTOs into their ids, and reading returns map records for a list of
 * assignment ids. A DAOException becomes a ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.assignmentgroupmap;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentGroupMapDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.AssignmentGroupMapDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.AssignmentGroupMapDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;

import java.util.List;
import java.util.UUID;

/**
 * Implements IAssignmentGroupMapServiceProvider over AssignmentGroupMapDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class AssignmentGroupMapServiceProvider extends BaseServiceProvider implements IAssignmentGroupMapServiceProvider {

    /**
     * Assigned only in setDAO, narrowed from GenericDAO.
     */
    AssignmentGroupMapDAO dao;

    public AssignmentGroupMapServiceProvider() {
        super(new AssignmentGroupMapDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (AssignmentGroupMapDAO) dao;
    }

    @Override
    public void addAssignmentToGroup(AssignmentDTO assignment, QuestionGroupDTO group, UUID createdBy) throws ServiceProviderException {
        try {
            // Only the two ids are passed on, with createdBy unchanged. A null assignment or group
            // throws NullPointerException, which is not wrapped.
            dao.addAssignmentToGroup(assignment.getId(), group.getId(), createdBy);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<AssignmentGroupMapDTO> getRecordsByAssignments(List<Long> assignmentIds) throws ServiceProviderException {
        try {
            // The id list is handed to the DAO unchanged, so the DAO decides how an empty or null
            // list behaves.
            return dao.getRecordsByAssignments(assignmentIds);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
