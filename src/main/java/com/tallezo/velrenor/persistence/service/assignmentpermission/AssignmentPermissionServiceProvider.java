/*
 * Serves student assignment permissions by handing each call to the AssignmentPermissionDAO set up
 * in the constructor, and turns any DAOException into a ServiceProviderException with the DAO
 * failure as its cause. The constructor passes a new AssignmentPermissionDAOJdbc to
 * BaseServiceProvider, which hands it back through setDAO. The inherited save, delete and find
 * operations reach the same object through dao().
 */
package com.tallezo.velrenor.persistence.service.assignmentpermission;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentPermissionDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.AssignmentPermissionDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.StudentAssignmentPermissionsDTO;

import java.util.List;

/**
 * Implements IAssignmentPermissionServiceProvider over AssignmentPermissionDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class AssignmentPermissionServiceProvider extends BaseServiceProvider implements IAssignmentPermissionServiceProvider {

    /**
     * Left without an initializer: setDAO fills it while the superclass constructor runs, before
     * this class's field initializers, so an initializer would overwrite the DAO with its own
     * value.
     */
    AssignmentPermissionDAO dao;

    public AssignmentPermissionServiceProvider() {
        super(new AssignmentPermissionDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (AssignmentPermissionDAO) dao;
    }

    @Override
    public StudentAssignmentPermissionsDTO findByStudentAndAssignment(long userId, long assignmentId, long classId) throws ServiceProviderException {
        try {
            // Unlike the inherited operations, failures here are not logged before being wrapped.
            return dao.findByStudentAndAssignment(userId, assignmentId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<StudentAssignmentPermissionsDTO> findAssignmentsWithPermissionForUser(long userId, long classId, Long[] assignmentIds) throws ServiceProviderException {
        try {
            return dao.findAssignmentsWithPermissionForUser(userId, classId, assignmentIds);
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
