package com.tallezo.velrenor.persistence.service.base;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;

import java.util.List;

/**
 * Operations every entity service offers. save and delete also take a Collection of entities.
 */
public interface IBaseServiceProvider {

	public void save(Object entity) throws ServiceProviderException;

	public void delete(Object entity) throws ServiceProviderException;

	public List findAllRecords() throws ServiceProviderException;

	public <T> T findByTheId(long id) throws ServiceProviderException;
}
