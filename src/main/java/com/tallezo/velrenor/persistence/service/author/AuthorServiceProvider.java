/*
 * Reads authors by UUID and saves them through the AuthorDAO given to the base constructor,
 * wrapping DAOException in ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.author;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AuthorDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.AuthorDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AuthorDTO;

import java.util.UUID;

/**
 * Implements IAuthorServiceProvider over AuthorDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class AuthorServiceProvider extends BaseServiceProvider implements IAuthorServiceProvider {

    /**
     * Set by setDAO from the superclass constructor, so it must keep no initializer.
     */
    AuthorDAO dao;

    public AuthorServiceProvider() {
        super(new AuthorDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (AuthorDAO) dao;
    }

    @Override
    public AuthorDTO getAuthor(UUID uid) throws ServiceProviderException {
        try {
            // Returns the DAO's result for the UUID as it is.
            return dao.getAuthor(uid);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void saveAuthor(AuthorDTO author) throws ServiceProviderException {
        try {
            // Makes the same dao.save call as the inherited save(Object), but is typed to
            // AuthorDTO and skips the error logging the base method does.
            dao.save(author);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
