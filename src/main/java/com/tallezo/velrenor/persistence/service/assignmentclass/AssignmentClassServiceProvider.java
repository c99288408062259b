/*
 * Passes class-assignment queries through to an AssignmentClassDAO, converting its checked
 * DAOException into ServiceProviderException and leaving results untouched.
 */
package com.tallezo.velrenor.persistence.service.assignmentclass;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentClassDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.AssignmentClassDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentClassDTO;
import com.tallezo.velrenor.pm.dto.misc.CountDateDTO;

import java.util.List;

/**
 * Implements IAssignmentClassServiceProvider over AssignmentClassDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class AssignmentClassServiceProvider extends BaseServiceProvider implements IAssignmentClassServiceProvider {

    /**
     * Set only through setDAO; the public methods below all read it.
     */
    AssignmentClassDAO dao;

    public AssignmentClassServiceProvider() {
        // Supplies a new AssignmentClassDAOJdbc to BaseServiceProvider.
        super(new AssignmentClassDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // Throws ClassCastException if given a GenericDAO of another type.
        this.dao = (AssignmentClassDAO) dao;
    }

    @Override
    public AssignmentClassDTO findByID(long id) throws ServiceProviderException {
        try {
            // A lookup by the record's own id, unlike the class-keyed methods below.
            return dao.findByID(id);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<AssignmentClassDTO> findByClassId(Long classId) throws ServiceProviderException {
        try {
            // classId is a boxed Long and is forwarded unchecked, null included.
            return dao.findByClassId(classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public CountDateDTO countAndMaxDateByClassId(long classId) throws ServiceProviderException {
        try {
            // Returns the DAO's CountDateDTO unchanged; how a class with no assignments is
            // represented comes from the DAO.
            return dao.countAndMaxDateByClassId(classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
