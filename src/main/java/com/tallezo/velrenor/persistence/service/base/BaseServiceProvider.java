/*
 * Holds the shared save, delete, find-all and find-by-id logic for the entity services. Each call
 * goes to the subclass's DAO through dao(), and a DAOException is logged and then rethrown as
 * ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.base;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.List;

/**
 * Base of the entity services: the subclass keeps its typed DAO (setDAO is called from this
 * constructor) and the common operations delegate to it.
 */
public abstract class BaseServiceProvider implements IBaseServiceProvider {

	/**
	 * Created per instance with getClass(), so log lines carry the concrete subclass's name.
	 */
	protected Log logger = LogFactory.getLog(getClass());

	public BaseServiceProvider(GenericDAO dao) {
		// setDAO is overridable and runs before subclass field initializers, so a subclass must
		// store the DAO in a field without an initializer.
		setDAO(dao);
	}

	protected abstract GenericDAO dao();

	protected abstract void setDAO(GenericDAO dao);

	protected String getMessage(String key, Object[] args) {
		return MessageUtils.getMessage(key, args);
	}

	public void save(Object entity) throws ServiceProviderException {
		try {
			dao().save(entity);
		} catch (DAOException e) {
			logger.error(e);
			throw new ServiceProviderException(e);
		}
	}

	public void delete(Object entity) throws ServiceProviderException {
		try {
			dao().delete(entity);
		} catch (DAOException e) {
			logger.error(e);
			throw new ServiceProviderException(e);
		}
	}

	public List findAllRecords() throws ServiceProviderException {
		try {
			return dao().findAll();
		} catch (DAOException e) {
			logger.error(e);
			throw new ServiceProviderException(e);
		}
	}

	/**
	 * Because of erasure the cast to T is not checked here; a wrong target type fails with
	 * ClassCastException where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T findByTheId(long id) throws ServiceProviderException {
		try {
			return (T) dao().findByTheId(id);
		} catch (DAOException e) {
			logger.error(e);
			throw new ServiceProviderException(e);
		}
	}
}
