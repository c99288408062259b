/*
 * Lists a subject's name records by passing the subject UUID to a SubjectNameDAO. Only
 * DAOException is caught and wrapped. The DAO is a JDBC one, created in the constructor and handed
 * to the superclass.
 */
package com.tallezo.velrenor.persistence.service.subject;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.SubjectNameDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.SubjectNameDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.SubjectNameDTO;

import java.util.List;
import java.util.UUID;

/**
 * Implements ISubjectNameServiceProvider over SubjectNameDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class SubjectNameServiceProvider extends BaseServiceProvider implements ISubjectNameServiceProvider {

    /**
     * Set only by setDAO, whose cast throws ClassCastException for any other DAO type.
     */
    SubjectNameDAO dao;

    public SubjectNameServiceProvider() {
        super(new SubjectNameDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (SubjectNameDAO) dao;
    }

    @Override
    public List<SubjectNameDTO> findBySubjectUid(UUID subjectUid) throws ServiceProviderException {
        try {
            // The UUID and the DAO's list pass through unchanged.
            return dao.findBySubjectUid(subjectUid);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
