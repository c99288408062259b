/*
 * Stores and reads named system properties in system_properties. Saving never updates:
 * isPersistent always answers false, so GenericJdbcDAO.save always runs the insert query. Its ON
 * CONFLICT clause turns that insert into an overwrite of the value and group when the key already
 * exists. Lookups read one property by key or list all properties in key order.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.SystemPropertyDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.SystemPropertyDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * System properties, keyed by name. A property has no id, so every save stores it under its key,
 * replacing the value of a key that exists.
 */
public class SystemPropertyDAOJdbc extends GenericJdbcDAO implements SystemPropertyDAO {

	/**
	 * group is an SQL keyword, so the column name is double-quoted here and in the insert.
	 */
	private static final String SELECT_QUERY = "SELECT s.key, s.value, s.\"group\" FROM system_properties s ";
	private static final String INSERT_QUERY = "INSERT INTO system_properties(key, value, \"group\") VALUES (?, ?, ?) "
			+ "ON CONFLICT (key) DO UPDATE SET value=EXCLUDED.value, \"group\"=EXCLUDED.\"group\"";
	private static final String DELETE_QUERY = "DELETE FROM system_properties WHERE key=?";

	@Override
	protected void setQueries() {
		setSelectQuery(SELECT_QUERY);
		setInsertQuery(INSERT_QUERY);
		setDeleteQuery(DELETE_QUERY);
	}

	@Override
	protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
	}

	@Override
	protected Boolean isPersistent(Object entity) throws DAOException {
		checkEntity(entity, SystemPropertyDTO.class);
		// False sends every save to INSERT_QUERY, whose conflict clause covers keys that are
		// already stored; no update query is set.
		return false;
	}

	@Override
	protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
		SystemPropertyDTO dto = (SystemPropertyDTO) checkEntity(entity, SystemPropertyDTO.class);
		try {
			return setParams(stmt, parameterIndex, dto.getKey());
		} catch (SQLException e) {
			throw new DAOException(e);
		}
	}

	@Override
	protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
		SystemPropertyDTO dto = (SystemPropertyDTO) checkEntity(entity, SystemPropertyDTO.class);
		try {
			// Binds key, value and group at 1 to 3, in the column order of INSERT_QUERY.
			return setParams(stmt, 1, dto.getKey(), dto.getValue(), dto.getGroup());
		} catch (SQLException e) {
			throw new DAOException(e);
		}
	}

	@Override
	protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
		return assignInsertFields(stmt, entity);
	}

	@Override
	protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
		SystemPropertyDTO dto = new SystemPropertyDTO();
		try {
			dto.setKey(rset.getString(1));
			dto.setValue(rset.getString(2));
			dto.setGroup(rset.getString(3));
		} catch (SQLException e) {
			throw new DAOException(e);
		}
		return dto;
	}

	@Override
	public SystemPropertyDTO findByID(String key) throws DAOException {
		// The key condition is appended to SELECT_QUERY; when no row matches, the result is null.
		return (SystemPropertyDTO) findOneWhere(" WHERE key=? ", key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<SystemPropertyDTO> retrieveProperties() throws DAOException {
		// There is no WHERE, so the list holds every property.
		return findListWhere(" ORDER BY key ");
	}
}
