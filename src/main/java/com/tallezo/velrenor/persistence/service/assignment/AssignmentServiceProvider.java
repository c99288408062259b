/*
 * Forwards assignment lookups to an AssignmentDAO and rethrows its DAOException as
 * ServiceProviderException. Most methods pass their arguments straight through. The two id-by-uid
 * methods take a whole AssignmentDTO but send only its uid to the DAO. The typed dao field is set
 * only by setDAO.
 */
package com.tallezo.velrenor.persistence.service.assignment;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.AssignmentDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Implements IAssignmentServiceProvider over AssignmentDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class AssignmentServiceProvider extends BaseServiceProvider implements IAssignmentServiceProvider {

    /**
     * Kept as AssignmentDAO so the assignment-specific queries below need no cast; dao() returns
     * it to the base class as a GenericDAO.
     */
    AssignmentDAO dao;

    public AssignmentServiceProvider() {
        // The JDBC DAO is created here, so each provider instance owns a separate
        // AssignmentDAOJdbc.
        super(new AssignmentDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (AssignmentDAO) dao;
    }

    @Override
    public AssignmentDTO findById(long id) throws ServiceProviderException {
        try {
            // Whatever the DAO returns for an unknown id is passed back unchanged; no null check
            // or default is added here.
            return dao.findById(id);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public AssignmentDTO findByUid(UUID uid) throws ServiceProviderException {
        try {
            return dao.findByUid(uid);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<AssignmentDTO> findByQuestionId(long questionId) throws ServiceProviderException {
        try {
            return dao.findByQuestionId(questionId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<AssignmentDTO> getAssignmentsInGroup(Long groupId) throws ServiceProviderException {
        try {
            // groupId is boxed, so a null reaches the DAO as is; the DAO decides what that
            // selects.
            return dao.getAssignmentsInGroup(groupId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public Collection<AssignmentDTO> getTopAssignments(long classId) throws ServiceProviderException {
        try {
            // Returned as a Collection rather than a List, so callers should not rely on indexed
            // access.
            return dao.getTopAssignments(classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<AssignmentDTO> getActiveAssignmentsForUserinClass(long userId, long classId) throws ServiceProviderException {
        try {
            return dao.getActiveAssignmentsForUserinClass(userId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<AssignmentDTO> getCompletedAssignmentsForUserinClass(long userId, long classId) throws ServiceProviderException {
        try {
            // Pairs with the active-assignments query above; both take userId first, then classId.
            return dao.getCompletedAssignmentsForUserinClass(userId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The id of the class's assignment with the uid of the given one, or 0.
     */
    @Override
    public long getAssignmentIdByUidInClass(AssignmentDTO assignment, long classId) throws ServiceProviderException {
        try {
            // Only the uid of the given assignment is used. A null assignment throws
            // NullPointerException here, and that exception is not converted to
            // ServiceProviderException.
            return dao.getAssignmentIdByUidInClass(assignment.getUid(), classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Like getAssignmentIdByUidInClass, also matching an assignment cloned from that uid.
     */
    @Override
    public long getAssignmentIdByUidOrClonedFromInClass(AssignmentDTO assignment, long classId) throws ServiceProviderException {
        try {
            // Reads the uid the same way as getAssignmentIdByUidInClass, so the null case is
            // identical; only the DAO query differs.
            return dao.getAssignmentIdByUidOrClonedFromInClass(assignment.getUid(), classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
