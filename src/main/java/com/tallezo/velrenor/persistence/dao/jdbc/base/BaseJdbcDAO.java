package com.tallezo.velrenor.persistence.dao.jdbc.base;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;
import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.session.Session;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.misc.CountDateDTO;
import com.tallezo.velrenor.pm.dto.misc.IdScoreUseridDTO;
import com.tallezo.velrenor.pm.dto.misc.IdStringScoreDateDataDTO;
import com.tallezo.velrenor.pm.usertype.GradeProperties;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * JDBC helpers shared by the DAOs. Every statement runs on the per-request Session that
 * UTF8Filter hands out, so it joins any transaction begun through ServiceFactory. Rows are
 * mapped by getObjectFromResultSet, of this DAO or of one of the nested helper DAOs.
 */
public abstract class BaseJdbcDAO {

	protected static Log logger = LogFactory.getLog(BaseJdbcDAO.class);

	private String selectQuery = "";

	protected void setSelectQuery(String selectQuery) {
		this.selectQuery = selectQuery;
	}

	protected Session session() {
		return UTF8Filter.currentSession();
	}

	/** Maps the current row; DAOs that read rows override it. */
	protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
		return null;
	}

	/** The select query followed by where, or where alone when it is a whole SELECT statement. */
	protected List findListWhere(String where, Object... params) throws DAOException {
		String sql = where.trim().toLowerCase().startsWith("select ") ? where : selectQuery + where;
		return query(this, sql, params);
	}

	protected Object findOneWhere(String where, Object... params) throws DAOException {
		return first(findListWhere(where, params));
	}

	protected List selectListWhere(String select, String where, Object[] params) throws DAOException {
		return query(this, select + where, params);
	}

	protected List selectListWhere(BaseJdbcDAO mapper, String select, String where, Object[] params) throws DAOException {
		return query(mapper, select + where, params);
	}

	protected Object selectOneWhere(BaseJdbcDAO mapper, String select, String where, Object[] params) throws DAOException {
		return first(query(mapper, select + where, params));
	}

	protected int getCount(String from, String where, Object... params) throws DAOException {
		return getInt("SELECT count(*) FROM " + from + " " + where, params);
	}

	/** The first column of the first row, 0 when there is no row or it is NULL. */
	protected int getInt(String sql, Object... params) throws DAOException {
		Integer value = (Integer) first(query(new IntegerDAO(this), sql, params));
		return value == null ? 0 : value;
	}

	/** The first column of the first row, null when there is no row or it is NULL. */
	protected Double getDouble(String sql, Object... params) throws DAOException {
		return (Double) first(query(new DoubleDAO(this, true), sql, params));
	}

	protected int update(String sql, Object... params) throws DAOException {
		Session session = session();
		PreparedStatement stmt = null;
		try {
			stmt = session.open().prepareStatement(sql);
			setParams(stmt, 1, params);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DAOException(e);
		} finally {
			session.close(stmt, null);
		}
	}

	protected int insert(String sql, Object[] params) throws DAOException {
		return update(sql, params);
	}

	protected int delete(String sql, Object... params) throws DAOException {
		return update(sql, params);
	}

	protected int delete(String sql) throws DAOException {
		return update(sql);
	}

	/** Runs sql once for each id. */
	protected int deleteByField(String sql, List<Long> ids) throws DAOException {
		int count = 0;
		for (Long id : ids) {
			count += update(sql, id);
		}
		return count;
	}

	private Object first(List list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private List query(BaseJdbcDAO mapper, String sql, Object[] params) throws DAOException {
		Session session = session();
		PreparedStatement stmt = null;
		ResultSet rset = null;
		List<Object> result = new ArrayList<Object>();
		try {
			stmt = session.open().prepareStatement(sql);
			setParams(stmt, 1, params);
			rset = stmt.executeQuery();
			while (rset.next()) {
				result.add(mapper.getObjectFromResultSet(rset));
			}
			return result;
		} catch (SQLException e) {
			throw new DAOException(e);
		} finally {
			session.close(stmt, rset);
		}
	}

	/**
	 * Binds values from startIndex on and returns the next index. Dates become timestamps and
	 * grade properties their bytes; null is bound as an untyped NULL.
	 */
	protected int setParams(PreparedStatement stmt, int startIndex, Object... values) throws SQLException {
		int index = startIndex;
		for (Object value : values) {
			if (value instanceof Date && !(value instanceof Timestamp)) {
				value = new Timestamp(((Date) value).getTime());
			} else if (value instanceof GradeProperties) {
				value = ((GradeProperties) value).getBytes();
			}
			stmt.setObject(index++, value);
		}
		return index;
	}

	/** "(1,2,3)" for the ids, "(NULL)" when there are none. */
	protected String createInCondition(Object[] ids) {
		StringBuilder in = new StringBuilder("(");
		for (Object id : ids) {
			in.append(in.length() > 1 ? "," : "").append(id);
		}
		return in.append(ids.length == 0 ? "NULL)" : ")").toString();
	}

	/** " AND column=? " with value added to params; nothing when value is null. */
	protected String addAndEq(String column, Object value, List params) {
		return addAnd(column, "=?", value, params);
	}

	protected String addAndLike(String column, Object value, List params) {
		return addAnd(column, " LIKE ?", value, params);
	}

	protected String addAndGe(String column, Object value, List params) {
		return addAnd(column, ">=?", value, params);
	}

	protected String addAndLe(String column, Object value, List params) {
		return addAnd(column, "<=?", value, params);
	}

	protected String addAndBetween(String column, Object from, Object to, List params) {
		if (from == null || to == null) {
			return addAndGe(column, from, params) + addAndLe(column, to, params);
		}
		params.add(from);
		params.add(to);
		return " AND " + column + " BETWEEN ? AND ? ";
	}

	private String addAnd(String column, String operator, Object value, List params) {
		if (value == null) {
			return "";
		}
		params.add(value);
		return " AND " + column + operator + " ";
	}

	/** Turns a leading AND into WHERE. */
	protected String normalizeWhereClause(String where) {
		String trimmed = where.trim();
		if (trimmed.regionMatches(true, 0, "AND ", 0, 4)) {
			return " WHERE " + trimmed.substring(4) + " ";
		}
		return where;
	}

	/**
	 * A condition with the value written into the SQL text (quotes doubled): EXACT is equal,
	 * START, END and ANYWHERE are LIKE patterns. Without matchCase both sides are lowercased.
	 */
	protected String getExampleCondition(String column, String value, boolean matchCase, DAOManagerConstants.QUERY_MODE mode) {
		String pattern = String.valueOf(value).replace("'", "''");
		String operator = " LIKE ";
		switch (mode) {
		case START:
			pattern = pattern + "%";
			break;
		case END:
			pattern = "%" + pattern;
			break;
		case ANYWHERE:
			pattern = "%" + pattern + "%";
			break;
		default:
			operator = "=";
		}
		if (matchCase) {
			return column + operator + "'" + pattern + "'";
		}
		return "lower(" + column + ")" + operator + "lower('" + pattern + "')";
	}

	/** One condition for each non-empty name, login, email or student id of the example. */
	protected void getExampleConditionsForUser(UserDTO user, boolean matchCase, DAOManagerConstants.QUERY_MODE mode, List<String> conditions) {
		if (user == null) {
			return;
		}
		String[][] fields = { { "p.uid", user.getUid() }, { "p.givenname", user.getGivenName() }, { "p.sn", user.getSn() },
				{ "p.email", user.getEmail() }, { "p.student_id", user.getStudentID() } };
		for (String[] field : fields) {
			if (field[1] != null && field[1].trim().length() > 0) {
				conditions.add(getExampleCondition(field[0], field[1].trim(), matchCase, mode));
			}
		}
	}

	/** The keyword against login, names, email and student id. */
	protected void getKeywordConditionsForUser(String keyword, boolean matchCase, DAOManagerConstants.QUERY_MODE mode, List<String> conditions) {
		if (keyword == null || keyword.trim().length() == 0) {
			return;
		}
		for (String column : new String[] { "p.uid", "p.givenname", "p.sn", "p.email", "p.student_id" }) {
			conditions.add(getExampleCondition(column, keyword.trim(), matchCase, mode));
		}
	}

	protected String addAndExampleConditions(List<String> conditions) {
		StringBuilder where = new StringBuilder();
		for (String condition : conditions) {
			where.append(" AND ").append(condition);
		}
		return where.toString();
	}

	protected String addOrExampleConditions(List<String> conditions) {
		if (conditions.isEmpty()) {
			return "";
		}
		StringBuilder where = new StringBuilder();
		for (String condition : conditions) {
			where.append(where.length() == 0 ? " AND (" : " OR ").append(condition);
		}
		return where.append(")").toString();
	}

	protected Date getTimestamp(ResultSet rset, int index) throws SQLException {
		Timestamp timestamp = rset.getTimestamp(index);
		return timestamp == null ? null : new Date(timestamp.getTime());
	}

	protected UUID getUuid(String value) {
		return value == null ? null : UUID.fromString(value);
	}

	protected Object checkEntity(Object entity, Class<?> type) throws DAOException {
		if (!type.isInstance(entity)) {
			throw new DAOException(new IllegalArgumentException("Expected " + type.getName() + " but got " + entity));
		}
		return entity;
	}

	/** Column 1 as Long, null for NULL. */
	public static class LongDAO extends BaseJdbcDAO {
		public LongDAO(BaseJdbcDAO parent) {
		}

		protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
			try {
				long value = rset.getLong(1);
				return rset.wasNull() ? null : value;
			} catch (SQLException e) {
				throw new DAOException(e);
			}
		}
	}

	/** Column 1 as Integer, null for NULL. */
	public static class IntegerDAO extends BaseJdbcDAO {
		public IntegerDAO(BaseJdbcDAO parent) {
		}

		protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
			try {
				int value = rset.getInt(1);
				return rset.wasNull() ? null : value;
			} catch (SQLException e) {
				throw new DAOException(e);
			}
		}
	}

	/**
	 * Column 1 as Double, read as JDBC reads it: 0 for NULL (a best or average score of no graded
	 * attempt); null for NULL only when nullable (getDouble).
	 */
	public static class DoubleDAO extends BaseJdbcDAO {
		private final boolean nullable;

		public DoubleDAO(BaseJdbcDAO parent) {
			this(parent, false);
		}

		DoubleDAO(BaseJdbcDAO parent, boolean nullable) {
			this.nullable = nullable;
		}

		protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
			try {
				double value = rset.getDouble(1);
				return nullable && rset.wasNull() ? null : value;
			} catch (SQLException e) {
				throw new DAOException(e);
			}
		}
	}

	/** Column 1 as String. */
	public static class StringDAO extends BaseJdbcDAO {
		public StringDAO(BaseJdbcDAO parent) {
		}

		protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
			try {
				return rset.getString(1);
			} catch (SQLException e) {
				throw new DAOException(e);
			}
		}
	}

	/** (count, date) as CountDateDTO. */
	public static class CountDateDAO extends BaseJdbcDAO {
		public CountDateDAO(BaseJdbcDAO parent) {
		}

		protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
			try {
				CountDateDTO dto = new CountDateDTO();
				dto.setCount(rset.getLong(1));
				dto.setDate(getTimestamp(rset, 2));
				return dto;
			} catch (SQLException e) {
				throw new DAOException(e);
			}
		}
	}

	/** (id, login, score, date, data) as IdStringScoreDateDataDTO. */
	public static class IdStringScoreDateDataDAO extends BaseJdbcDAO {
		public IdStringScoreDateDataDAO(BaseJdbcDAO parent) {
		}

		protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
			try {
				IdStringScoreDateDataDTO dto = new IdStringScoreDateDataDTO();
				dto.setId(rset.getLong(1));
				dto.setString(rset.getString(2));
				dto.setScore(rset.getDouble(3));
				dto.setDate(getTimestamp(rset, 4));
				dto.setData(rset.getString(5));
				return dto;
			} catch (SQLException e) {
				throw new DAOException(e);
			}
		}
	}

	/** (id, score, userid) as IdScoreUseridDTO. */
	public static class IdScoreUserDAO extends BaseJdbcDAO {
		public IdScoreUserDAO(BaseJdbcDAO parent) {
		}

		protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
			try {
				IdScoreUseridDTO dto = new IdScoreUseridDTO();
				dto.setId(rset.getLong(1));
				dto.setScore(rset.getDouble(2));
				dto.setUserid(rset.getLong(3));
				return dto;
			} catch (SQLException e) {
				throw new DAOException(e);
			}
		}
	}

	/** The first columns of the row as Object[]. */
	public static class ObjectArrayDAO extends BaseJdbcDAO {
		private final int columns;

		public ObjectArrayDAO(BaseJdbcDAO parent, int columns) {
			this.columns = columns;
		}

		protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
			try {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = rset.getObject(i + 1);
				}
				return row;
			} catch (SQLException e) {
				throw new DAOException(e);
			}
		}
	}

	/** The whole row (assignment and user columns, then the aggregates) as Object[]. */
	public static class ObjectArrayAssignmentUserDAO extends BaseJdbcDAO {
		public ObjectArrayAssignmentUserDAO(BaseJdbcDAO parent, int aggregates) {
		}

		protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
			try {
				Object[] row = new Object[rset.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rset.getObject(i + 1);
				}
				return row;
			} catch (SQLException e) {
				throw new DAOException(e);
			}
		}
	}
}
