/*
 * Each operation passes its argument straight to a RubricDAO and returns the DAO's result with no
 * checks of its own. Only DAOException is caught, so runtime exceptions pass through unwrapped.
 * The JDBC DAO is built in the constructor and handed to the superclass. isInUse and
 * deleteRubricWithRevisions are separate calls, so a caller that wants to delete only unused
 * rubrics must check first and then delete.
 */
package com.tallezo.velrenor.persistence.service.rubric;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.RubricDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.RubricDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.misc.IdIdNameScoreDateDTO;

import java.util.List;

/**
 * Implements IRubricServiceProvider over RubricDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class RubricServiceProvider extends BaseServiceProvider implements IRubricServiceProvider {

    /**
     * Set only by setDAO, whose cast rejects any GenericDAO that is not a RubricDAO with
     * ClassCastException.
     */
    RubricDAO dao;

    public RubricServiceProvider() {
        super(new RubricDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (RubricDAO) dao;
    }

    /**
     * The current revisions of the classes' rubrics.
     */
    @Override
    public List<IdIdNameScoreDateDTO> findByClassList(Long[] classIds) throws ServiceProviderException {
        try {
            // The Long array goes on unchanged, so a null array or null entries are left for the
            // DAO to deal with.
            return dao.findByClassList(classIds);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Whether an external assignment or grade refers to a revision of the rubric.
     */
    @Override
    public boolean isInUse(long id) throws ServiceProviderException {
        try {
            return dao.isInUse(id);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Deletes the rubric with all its revisions.
     */
    @Override
    public void deleteRubricWithRevisions(long id) throws ServiceProviderException {
        try {
            // This method does not consult isInUse before deleting.
            dao.deleteRubricWithRevisions(id);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
