/*
 * Maps rows of the usage table to UsageDTO objects and back, supplying the SQL text, parameter
 * binding and row reading that the GenericJdbcDAO base class drives through its save, delete and
 * find helpers. Lookup methods add WHERE fragments to the base select, optionally dropping rows
 * whose counters are all zero and restart is false, and cap list results at a fixed number of
 * rows. The counting methods read other tables (testrecord, user_profiles) over half-open time
 * ranges, so they can gather figures for a period that are then stored as a usage row.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.UsageDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.UsageDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UsageDAOJdbc extends GenericJdbcDAO implements UsageDAO {

    /**
     * Column order here fixes the indexes used in getObjectFromResultSet: id is column 1, log_time
     * 2 and so on to logins at 7, so adding or moving a column means changing both places.
     */
    private static final String SELECT_QUERY = "SELECT id, log_time, count, started_assignments, " +
            "finished_assignments, \"restart\", logins FROM usage";

    /**
     * The trailing SELECT currval makes the insert statement also return the id the sequence just
     * assigned, as a single column.
     */
    private static final String INSERT_QUERY = "INSERT INTO usage(log_time, count, started_assignments, " +
            "finished_assignments, \"restart\", logins) VALUES (?, ?, ?, ?, ?, ?);" +
            "SELECT currval('usage_id_seq')";

    private static final String UPDATE_QUERY = "UPDATE usage SET log_time=?, count=?, started_assignments=?, " +
            "finished_assignments=?, \"restart\"=?, logins=? WHERE id=?";

    private static final String DELETE_QUERY = "DELETE FROM usage WHERE id=?";

    /**
     * Upper bound bound to the LIMIT placeholder in every list query, so findAll and
     * findByDateRange never return more than 5000 rows.
     */
    private static final int maxRecords = 5000;

    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    /**
     * Reads column 1 of the given result set as the new key, which matches the single column
     * produced by the insert query's currval select.
     */
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        try {
            ((UsageDTO) checkEntity(entity, UsageDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * A row counts as stored only when its id is positive; an id of 0 or below marks a DTO not yet
     * inserted.
     */
    protected Boolean isPersistent(Object entity) throws DAOException {
        UsageDTO dto = (UsageDTO) checkEntity(entity, UsageDTO.class);
        return dto.getId() > 0;
    }

    /**
     * Binds the id at the position the caller passes in and returns the next free index, so it can
     * follow other parameters in a statement such as the delete query.
     */
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        UsageDTO dto = (UsageDTO) checkEntity(entity, UsageDTO.class);

        try {
            parameterIndex = setParams(stmt, parameterIndex, dto.getId());
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return parameterIndex;
    }

    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        UsageDTO dto = (UsageDTO) checkEntity(entity, UsageDTO.class);
        int parameterIndex = 1;

        try {
            parameterIndex = setParams(stmt, parameterIndex, dto.getLogTime(), dto.getCount(), dto.getStartedAssignments(),
                    dto.getFinishedAssignments(), dto.isRestart(), dto.getLogins());
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return parameterIndex;
    }

    /**
     * Binds the same six values as an insert, then the id seventh to match the WHERE id=?
     * placeholder that ends UPDATE_QUERY.
     */
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        UsageDTO dto = (UsageDTO) checkEntity(entity, UsageDTO.class);

        int parameterIndex = 1;

        try {
            parameterIndex = setParams(stmt, parameterIndex, dto.getLogTime(), dto.getCount(), dto.getStartedAssignments(),
                    dto.getFinishedAssignments(), dto.isRestart(), dto.getLogins(),
                    dto.getId());
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return parameterIndex;
    }

    /**
     * Indexes 1 to 7 follow the SELECT_QUERY column list, and each post-increment moves to the
     * next column.
     */
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        UsageDTO dto = new UsageDTO();

        int parameterIndex = 1;
        try {
            dto.setId(rset.getLong(parameterIndex++));
            dto.setLogTime(getTimestamp(rset, parameterIndex++));
            dto.setCount(rset.getInt(parameterIndex++));
            dto.setStartedAssignments(rset.getInt(parameterIndex++));
            dto.setFinishedAssignments(rset.getInt(parameterIndex++));
            dto.setRestart(rset.getBoolean(parameterIndex++));
            dto.setLogins(rset.getInt(parameterIndex++));
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return dto;
    }

    /**
     * With includeZeroValues false, a row is kept if any counter is non-zero or restart is true;
     * for example count=0, logins=3 is kept, while all zeros with restart false is left out.
     */
    public List<UsageDTO> findAll(boolean includeZeroValues) throws DAOException {
        if (includeZeroValues) {
            return findListWhere(" ORDER BY log_time ASC LIMIT ?", maxRecords);
        } else {
            return findListWhere(" WHERE (count <> 0 OR started_assignments <> 0 OR " +
                    "finished_assignments <> 0 OR logins <> 0 OR restart=TRUE) "
                    + "ORDER BY log_time ASC LIMIT ?", maxRecords);
        }
    }

    public UsageDTO findById(Long id) throws DAOException {
        return (UsageDTO) this.findOneWhere(" WHERE id=? ", id);
    }

    public UsageDTO findByDate(Date date, boolean includeZeroValues) throws DAOException {
        if (includeZeroValues) {
            return (UsageDTO) this.findOneWhere(" WHERE log_time = ? ", date);
        } else {
            return (UsageDTO) this.findOneWhere(" WHERE log_time = ? AND " +
                    "(count <> 0 OR started_assignments <> 0 OR finished_assignments <> 0 OR logins <> 0 OR restart=TRUE) ",
                    date);
        }
    }

    /**
     * Builds the WHERE text and its bound values side by side in conds, so each placeholder's
     * value must be added in the same order as its placeholder appears in the text.
     */
    public List<UsageDTO> findByDateRange(Date start, Date end, boolean includeZeroValues) throws DAOException {

        List conds = new ArrayList();
        StringBuffer where = new StringBuffer();

        where.append(addAndBetween("log_time", start, end, conds));

        if (!includeZeroValues) {
            where.append(" AND (count <> 0 OR started_assignments <> 0 OR " +
                    "finished_assignments <> 0 OR logins <> 0 OR restart=TRUE) ");
        }

        where.append(" ORDER BY log_time ASC LIMIT ?");
        // Added after whatever addAndBetween put in conds, because LIMIT ? is the last placeholder
        // in the finished text.
        conds.add(maxRecords);

        return findListWhere(this.normalizeWhereClause(where.toString()), conds.toArray());
    }

    /**
     * Newest and oldest are decided by id, not by log_time.
     */
    public UsageDTO findNewestEntry() throws DAOException {
        return (UsageDTO) this.findOneWhere(" WHERE id = (SELECT MAX(id) FROM Usage) ");
    }

    public UsageDTO findOldestEntry() throws DAOException {
        return (UsageDTO) this.findOneWhere(" WHERE id = (SELECT MIN(id) FROM Usage) ");
    }

    /**
     * Both bounds form a half-open range: start is included and end is not, so back-to-back ranges
     * do not count a record twice.
     */
    public int countFinishedAssignments(Date start, Date end) throws DAOException {
        return getCount("testrecord", " WHERE active=FALSE" +
                " AND lastaction >= ? AND lastaction < ? ", start, end);
    }

    public int countStartedAssignments(Date start, Date end) throws DAOException {
        return getCount("testrecord", " WHERE start >= ? AND start < ? ", start, end);
    }

    /**
     * Passes a complete query rather than a WHERE fragment, and uses the same half-open range on
     * log_time.
     */
    public int findMaxCountByDateRange(Date start, Date end) throws DAOException {
        return getInt(" SELECT max(count) FROM Usage WHERE " +
                "log_time >= ? AND log_time < ? ", start, end);
    }

    /**
     * Counts user profiles whose lastLogin falls in the range, so a user who logged in several
     * times in it is counted once.
     */
    public int countLogins(Date start, Date end) throws DAOException {
        return getCount("user_profiles", " WHERE lastLogin >= ? AND lastLogin < ? ", start, end);
    }
}
