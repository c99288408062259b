package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;

import java.util.List;

/**
 * Operations every entity DAO offers. save and delete also take a Collection of entities.
 */
public interface GenericDAO {

	public void save(Object entity) throws DAOException;

	public void delete(Object entity) throws DAOException;

	public List findAll() throws DAOException;

	public <T extends BaseDTO> T findByTheId(long id) throws DAOException;
}
