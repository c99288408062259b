package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.InstanceDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.InstanceDTO;
import com.tallezo.velrenor.utilities.web.HTMLFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class InstanceDAOJdbc extends GenericJdbcDAO implements InstanceDAO {

	/**
	 * getObjectFromResultSet reads these columns by position, so their order is part of the
	 * mapping.
	 */
	private static final String SELECT_QUERY = "SELECT " +
			"instance.id, " +
			"instance.uid, " +
			"instance.url, " +
			"instance.name, " +
			"instance.publish_to, " +
			"instance.receive_from, " +
			"instance.created, " +
			"instance.created_by, " +
			"instance.modified, " +
			"instance.modified_by " +
			"FROM instance";
	
	private static final String INSERT_QUERY = 
			"INSERT INTO instance(uid, url, name, publish_to, receive_from, created, created_by) " +
			"VALUES (?, ?, ?, ?, ?, NOW(), ?);";
	
	/**
	 * Only the fields a caller may change are set here. The created and created_by columns are
	 * left as they were on insert.
	 */
	private static final String UPDATE_QUERY = 
			"UPDATE instance SET name=?, url=?, publish_to=?, receive_from=?, modified=NOW(), modified_by=? " +
			"WHERE id=?";

	private static final String DELETE_QUERY = "DELETE FROM instance WHERE id=?";
	
	/**
	 * Set up the select, insert, update and delete queries used by this DAO.
	 */
	@Override
	protected void setQueries() {
		setSelectQuery(SELECT_QUERY);
		setInsertQuery(INSERT_QUERY);
		setUpdateQuery(UPDATE_QUERY);
		setDeleteQuery(DELETE_QUERY);
	}
	
	/**
	 * Set the 'id' field of the object (cast to <code>InstanceDTO</code>) from the first column of the given result set.
	 * @param entity - The entity object that must be cast into a <code>InstanceDTO</code>. This is the object to have the 'id' key set on it.
	 * @param rset - The result set row that holds the key.
	 * @throws DAOException - If the entity is not of the right type or the key cannot be read.
	 */
	@Override
	protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
		InstanceDTO instance = (InstanceDTO) checkEntity(entity, InstanceDTO.class);
		try {
			// Column 1 holds the key the database generated for the new row.
			instance.setId(rset.getLong(1));
		} catch (SQLException e) {
			throw new DAOException(e);
		}
	}
	
	/**
	 * Return whether the entity passed in is already persisted, i.e. has an 'id' greater than zero.
	 * @param entity - The entity object that must be cast into a <code>InstanceDTO</code>.
	 * @return Whether the entity is already persisted into the database.
	 * @throws DAOException - If the entity is not of the right type.
	 */
	@Override
	protected Boolean isPersistent(Object entity) throws DAOException {
		InstanceDTO instance = (InstanceDTO) checkEntity(entity, InstanceDTO.class);
		// An id of zero or below means the entity has no row yet.
		return (instance.getId() > 0) ? true : false;
	}
	
	/**
	 * Set the key ('id') of the entity on the prepared statement.
	 * @param stmt - The statement to fill out.
	 * @param entity - The entity object that must be cast into a <code>InstanceDTO</code>.
	 * @param parameterIndex - The index of the parameter marker to start from.
	 * @return The index of the next parameter marker that has not been set.
	 * @throws DAOException - If the entity is not of the right type or the parameter cannot be set.
	 */
	@Override
	protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
		InstanceDTO instance = (InstanceDTO) checkEntity(entity, InstanceDTO.class);
		try {
			return setParams(stmt, parameterIndex, new Object[] {instance.getId()});
		} catch (Exception e) {
			throw new DAOException(e);
		}
	}
	
	/**
	 * Fill out the parameters of the INSERT query. A random uid is assigned to the entity if it has none yet.
	 * @param stmt - The executing statement that should have all of its INSERT data set in order.
	 * @param entity - The entity object that must be cast into a <code>InstanceDTO</code>.
	 * @return The index of the next parameter marker that has not been set.
	 * @throws DAOException - If the entity is not of the right type or the parameters cannot be set.
	 */
	@Override
	protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
		// A uid is assigned before the parameters are built, so the entity keeps the uid it was
		// stored with and callers can read it after the insert. A uid that is already set is never
		// replaced.
		InstanceDTO instance = (InstanceDTO) checkEntity(entity, InstanceDTO.class);
		if (instance.getUid() == null) {
			instance.setUid(UUID.randomUUID());
		}
		try {
			// These six values fill the six markers of INSERT_QUERY in column order. The created
			// time comes from NOW() and is not passed. A null url fails in toString() and is
			// rethrown as a DAOException.
			return setParams(stmt, 1, new Object[] {
				instance.getUid(),
				instance.getUrl().toString(),
				instance.getName(),
				instance.getPublishTo(),
				instance.getReceiveFrom(),
				instance.getCreatedBy()
				});
		} catch (Exception e) {
			throw new DAOException(e);
		}
	}
	
	/**
	 * Fill out the parameters of the UPDATE query, both the non-key data and the 'id' used in 'WHERE id=?'.
	 * @param stmt - The executing statement that should have all of its UPDATE data set in order.
	 * @param entity - The entity object that must be cast into a <code>InstanceDTO</code>.
	 * @return The index of the next parameter marker that has not been set.
	 * @throws DAOException - If the entity is not of the right type or the parameters cannot be set.
	 */
	@Override
	protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
		InstanceDTO instance = (InstanceDTO) checkEntity(entity, InstanceDTO.class);
		try {
			// The order must follow UPDATE_QUERY: name, url, publish_to, receive_from and
			// modified_by fill the SET markers 1 to 5. The id goes last, as marker 6, because it
			// is the one in the WHERE clause.
			return setParams(stmt, 1, new Object[] {instance.getName(), instance.getUrl().toString(), 
					instance.getPublishTo(), instance.getReceiveFrom(), 
					instance.getModifiedBy(), instance.getId()});
		} catch (Exception e) {
			throw new DAOException(e);
		}
	}
	
	/**
	 * Remove all HTML from the name of the entity.
	 * @param entity - The entity object that must be cast into a <code>InstanceDTO</code>.
	 * @throws DAOException - If the entity is not of the right type.
	 */
	@Override
	protected void filterHtmlFields(Object entity) throws DAOException {
		InstanceDTO instance = (InstanceDTO) checkEntity(entity, InstanceDTO.class);
		// Only the name is filtered. The url is stored as given.
		instance.setName(HTMLFilter.filter(instance.getName(), HTMLFilter.FILTER_MODE.NO_HTML));
	}

	/**
	 * Build an <code>InstanceDTO</code> from the current row of the result set, whose columns are those of <code>SELECT_QUERY</code>.
	 * @param rset - The result set positioned at the row to read.
	 * @return The filled out <code>InstanceDTO</code>.
	 * @throws DAOException - If any of the fields cannot be read.
	 */
	@Override
	protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
		InstanceDTO instance = new InstanceDTO();
		try {
			// The index walks the columns in the same order as SELECT_QUERY, so a column added to
			// or moved in the query must be matched here.
			int index = 1;
			instance.setId(rset.getLong(index++));
			instance.setUid(getUuid(rset.getString(index++)));
			instance.setUrl(rset.getString(index++));
			instance.setName(rset.getString(index++));
			instance.setPublishTo(rset.getBoolean(index++));
			instance.setReceiveFrom(rset.getBoolean(index++));
			instance.setCreated(rset.getTimestamp(index++));
			instance.setCreatedBy(getUuid(rset.getString(index++)));
			instance.setModified(rset.getTimestamp(index++));
			instance.setModifiedBy(getUuid(rset.getString(index++)));
		} catch (Exception e) {
			throw new DAOException(e);
		}
		
		return instance;
	}

	@Override
	public InstanceDTO getInstance(UUID uid) throws DAOException {
		// The uid is the only marker in this clause, so exactly one parameter is passed.
		return (InstanceDTO) findOneWhere(" WHERE uid=? ", new Object[] {uid});
	}
	
	@Override
	public List<InstanceDTO> findInstances() throws DAOException {
		// The clause has no markers, so an empty parameter array is passed.
		return findListWhere(" ORDER BY instance.name asc", new Object[0]);
	}

}
