package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.SystemPropertyDTO;

import java.util.List;

/**
 * System properties are keyed by name; save stores a property under its key, new or not.
 */
public interface SystemPropertyDAO extends GenericDAO {

	public SystemPropertyDTO findByID(String key) throws DAOException;

	public List<SystemPropertyDTO> retrieveProperties() throws DAOException;
}
