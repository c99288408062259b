/*
 * Passes school lookups and saves straight to a SchoolDAO, built as a JDBC DAO in the constructor
 * and handed to the superclass. Only DAOException is caught, and nothing else is done on the way.
 */
package com.tallezo.velrenor.persistence.service.school;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.SchoolDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.SchoolDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.SchoolDTO;

import java.util.UUID;

/**
 * Implements ISchoolServiceProvider over SchoolDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class SchoolServiceProvider extends BaseServiceProvider implements ISchoolServiceProvider {

    /**
     * Filled only through setDAO, where the cast throws ClassCastException for any DAO that is not
     * a SchoolDAO.
     */
    SchoolDAO dao;

    public SchoolServiceProvider() {
        super(new SchoolDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (SchoolDAO) dao;
    }

    @Override
    public SchoolDTO getSchool(UUID uid) throws ServiceProviderException {
        try {
            // Returns whatever the DAO gives for the UUID, with no null check or copy here.
            return dao.getSchool(uid);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public SchoolDTO getSchoolByName(String name) throws ServiceProviderException {
        try {
            return dao.getSchoolByName(name);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void saveSchool(SchoolDTO school) throws ServiceProviderException {
        try {
            // Uses the DAO's general save method rather than a school-specific call.
            dao.save(school);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
