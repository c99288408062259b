/*
 * Adds to GenericDAO a lookup of one instance by its UUID and a query returning a list of
 * instances.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.InstanceDTO;

import java.util.List;
import java.util.UUID;

public interface InstanceDAO extends GenericDAO {

	public InstanceDTO getInstance(UUID uid) throws DAOException;

	public List<InstanceDTO> findInstances() throws DAOException;
}
