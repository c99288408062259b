/*
 * Serves external assignments by id, by test record and by class, plus rubric lists as
 * IdNameScoreScoreDTO rows. Each goes through one call on the ExternalAssignmentDAO set by the
 * base constructor, and a DAOException becomes a ServiceProviderException without being logged
 * here.
 */
package com.tallezo.velrenor.persistence.service.externalassignment;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.ExternalAssignmentDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.ExternalAssignmentDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ExternalAssignmentDTO;
import com.tallezo.velrenor.pm.dto.misc.IdNameScoreScoreDTO;

import java.util.List;

/**
 * Implements IExternalAssignmentServiceProvider over ExternalAssignmentDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class ExternalAssignmentServiceProvider extends BaseServiceProvider implements IExternalAssignmentServiceProvider {

    /**
     * setDAO fills it during super(...); it must keep no initializer, which would run later and
     * reset it.
     */
    ExternalAssignmentDAO dao;

    public ExternalAssignmentServiceProvider() {
        super(new ExternalAssignmentDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (ExternalAssignmentDAO) dao;
    }

    @Override
    public ExternalAssignmentDTO findByID(long id) throws ServiceProviderException {
        try {
            // Typed lookup by numeric id; the inherited findByTheId goes to the DAO's generic
            // method instead.
            return dao.findByID(id);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public ExternalAssignmentDTO findByTestrecordId(long testRecordId) throws ServiceProviderException {
        try {
            // Looks the assignment up from a test record id, which is passed on unchanged.
            return dao.findByTestrecordId(testRecordId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<ExternalAssignmentDTO> findByClass(long classId) throws ServiceProviderException {
        try {
            // For a class with no external assignments the caller gets whatever the DAO returns;
            // no null check is added here.
            return dao.findByClass(classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The class's external assignments that have a rubric: id, name, no score and the points possible.
     */
    @Override
    public List<IdNameScoreScoreDTO> findByClassWithRubric(long classId) throws ServiceProviderException {
        try {
            // Returns the DAO's rows as they are; this layer fills in and checks no score.
            return dao.findByClassWithRubric(classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The same, with the user's score.
     */
    @Override
    public List<IdNameScoreScoreDTO> findByClassUserWithRubric(long classId, long userId) throws ServiceProviderException {
        try {
            // Same row type as findByClassWithRubric, narrowed by the extra userId that the DAO
            // receives.
            return dao.findByClassUserWithRubric(classId, userId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
