/*
 * Template that turns a subclass's queries and binding methods into save, delete and find. The
 * constructor calls setQueries, and save then picks the update or insert query from isPersistent
 * and lets the subclass bind the parameters. If an insert yields a result row, setEntityKey takes
 * the generated key from it. Save and delete handle a Collection one element at a time.
 */
package com.tallezo.velrenor.persistence.dao.jdbc.base;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.session.Session;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Entity DAO template: the subclass gives its four queries in setQueries and binds the entity's
 * fields; save inserts or updates one entity (or each of a Collection), delete removes by key.
 * An insert query may end with "SELECT currval(...)", whose value becomes the entity's key.
 */
public abstract class GenericJdbcDAO extends BaseJdbcDAO implements GenericDAO {

	/**
	 * Each query stays null until setQueries sets it; save uses updateQuery only for entities that
	 * isPersistent reports as saved.
	 */
	private String insertQuery;
	private String updateQuery;
	private String deleteQuery;

	public GenericJdbcDAO() {
		// Runs during construction, before subclass instance fields are initialised, so setQueries
		// may rely only on static values such as the query constants.
		setQueries();
	}

	protected abstract void setQueries();

	protected abstract void setEntityKey(Object entity, ResultSet rset) throws DAOException;

	protected abstract Boolean isPersistent(Object entity) throws DAOException;

	protected abstract int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException;

	protected abstract int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException;

	protected abstract int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException;

	/** Cleans text fields before they are stored; nothing by default. */
	protected void filterHtmlFields(Object entity) throws DAOException {
	}

	protected void setInsertQuery(String insertQuery) {
		this.insertQuery = insertQuery;
	}

	protected void setUpdateQuery(String updateQuery) {
		this.updateQuery = updateQuery;
	}

	protected void setDeleteQuery(String deleteQuery) {
		this.deleteQuery = deleteQuery;
	}

	public void save(Object entity) throws DAOException {
		if (entity instanceof Collection) {
			for (Object item : (Collection<?>) entity) {
				save(item);
			}
			return;
		}
		// Runs before any field is bound, so both insert and update store the filtered text.
		filterHtmlFields(entity);
		boolean persistent = isPersistent(entity);
		Session session = session();
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			stmt = session.open().prepareStatement(persistent ? updateQuery : insertQuery);
			if (persistent) {
				assignUpdateFields(stmt, entity);
				stmt.executeUpdate();
				return;
			}
			assignInsertFields(stmt, entity);
			boolean isResultSet = stmt.execute();
			// Skips update counts until a result set appears or the results end. A plain INSERT
			// gives count 1, then -1, and yields no key. INSERT followed by SELECT currval gives
			// count 1, then the key row.
			while (!isResultSet && stmt.getUpdateCount() != -1) {
				isResultSet = stmt.getMoreResults();
			}
			if (isResultSet) {
				rset = stmt.getResultSet();
				if (rset.next()) {
					setEntityKey(entity, rset);
				}
			}
		} catch (SQLException e) {
			throw new DAOException(e);
		} finally {
			// Releases the statement and result set through the session on success and on failure
			// alike.
			session.close(stmt, rset);
		}
	}

	public void delete(Object entity) throws DAOException {
		if (entity instanceof Collection) {
			for (Object item : (Collection<?>) entity) {
				delete(item);
			}
			return;
		}
		Session session = session();
		PreparedStatement stmt = null;
		try {
			stmt = session.open().prepareStatement(deleteQuery);
			// Binds only the key fields, starting at 1.
			assignKeyFields(stmt, entity, 1);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DAOException(e);
		} finally {
			session.close(stmt, null);
		}
	}

	/** Runs the delete query for each id. */
	protected int deleteByIds(List<Long> ids) throws DAOException {
		// Each id is bound alone as the only parameter, so this fits only a delete query with a
		// single placeholder; the deleted-row counts are summed.
		return deleteByField(deleteQuery, ids);
	}

	public List findAll() throws DAOException {
		return findListWhere("");
	}

	@SuppressWarnings("unchecked")
	public <T extends BaseDTO> T findByTheId(long id) throws DAOException {
		// Appends an id condition, so it works only where the table has an id column; returns null
		// when no row matches.
		return (T) findOneWhere(" WHERE id=? ", id);
	}
}
