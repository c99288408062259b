/*
 * Forwards every call to a TestRecordDAO with its arguments in the same order and returns the
 * DAO's result unchanged. Only DAOException is caught; runtime exceptions pass through unwrapped.
 * The JDBC DAO is made in the constructor and handed to the superclass, and the typed field that
 * all calls use is set through setDAO.
 */
package com.tallezo.velrenor.persistence.service.testrecord;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.TestRecordDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.TestRecordDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.utils.TestRecordFilter;
import com.tallezo.velrenor.persistence.utils.TestRecordOrderSpec;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.misc.IdStringScoreDateDataDTO;

import java.util.List;

/**
 * Implements ITestRecordServiceProvider over TestRecordDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class TestRecordServiceProvider extends BaseServiceProvider implements ITestRecordServiceProvider {

    /**
     * Assigned only in setDAO. Every method below dereferences it without a null check.
     */
    TestRecordDAO dao;

    public TestRecordServiceProvider() {
        super(new TestRecordDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // Throws ClassCastException for any GenericDAO that is not a TestRecordDAO.
        this.dao = (TestRecordDAO) dao;
    }

    @Override
    public TestRecordDTO findByID(long id) throws ServiceProviderException {
        try {
            // No existence check is made here. What an unknown id yields is decided by the DAO.
            return dao.findByID(id);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<TestRecordDTO> getActive(long asgnId, long classId) throws ServiceProviderException {
        try {
            // Arguments go on as asgnId, then classId; no user id is involved.
            return dao.getActive(asgnId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<TestRecordDTO> getActiveByUserInClass(long userId, long classId) throws ServiceProviderException {
        try {
            // Returns a list of the user's active records in the class, whereas
            // getActiveForUserByAssignment yields a single record.
            return dao.getActiveByUserInClass(userId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public TestRecordDTO getActiveForUserByAssignment(long userId, long asgnId, long classId) throws ServiceProviderException {
        try {
            // The argument order here is user, assignment, class, the same as in the DAO call.
            return dao.getActiveForUserByAssignment(userId, asgnId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public TestRecordDTO getLatestForUserByAssignment(long userId, long asgnId, long classId) throws ServiceProviderException {
        try {
            // Takes the same three ids in the same order as getActiveForUserByAssignment but calls
            // a different DAO query.
            return dao.getLatestForUserByAssignment(userId, asgnId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public TestRecordDTO getMostRecentlyStartedByStudent(long userId) throws ServiceProviderException {
        try {
            // Only a user id is passed, so no class or assignment limits this query here.
            return dao.getMostRecentlyStartedByStudent(userId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<TestRecordDTO> getInactiveByUser(long userId, long classId) throws ServiceProviderException {
        try {
            // Lists one user's inactive records in a class; getInactiveForUserByAssignment narrows
            // this to one assignment.
            return dao.getInactiveByUser(userId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<TestRecordDTO> getInactiveForUserByAssignment(long userId, long asgnId, long classId) throws ServiceProviderException {
        try {
            return dao.getInactiveForUserByAssignment(userId, asgnId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public Double getBestScore(long classId, long userId, long asgnId) throws ServiceProviderException {
        try {
            // The class id comes first here, then user and assignment, matching the DAO signature.
            // All three are long, so swapping them still compiles but silently queries other ids.
            return dao.getBestScore(classId, userId, asgnId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public Double getAverageScore(long classId, long userId, long asgnId) throws ServiceProviderException {
        try {
            // The boxed Double from the DAO is returned without unboxing, and no default value is
            // supplied here.
            return dao.getAverageScore(classId, userId, asgnId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<IdStringScoreDateDataDTO> getBestScores(TestRecordFilter filter) throws ServiceProviderException {
        try {
            // The filter object is passed on as is. getAverageScores and getLastScores follow the
            // same pattern with other DAO queries.
            return dao.getBestScores(filter);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<IdStringScoreDateDataDTO> getAverageScores(TestRecordFilter filter) throws ServiceProviderException {
        try {
            return dao.getAverageScores(filter);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<IdStringScoreDateDataDTO> getLastScores(TestRecordFilter filter) throws ServiceProviderException {
        try {
            return dao.getLastScores(filter);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<TestRecordDTO> getTestRecords(TestRecordFilter filter, TestRecordOrderSpec orderSpec) throws ServiceProviderException {
        try {
            // Both the filter and the ordering spec go to the DAO unchanged.
            return dao.getTestRecords(filter, orderSpec);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void deleteByUserId(long userId) throws ServiceProviderException {
        try {
            // Deletion happens entirely in the DAO; this method does nothing else.
            dao.deleteByUserId(userId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
