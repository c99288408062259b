/*
 * Stores rubrics and their revisions through GenericJdbcDAO's statement and binding hooks. It also
 * lists current revisions by class, checks whether any revision of a rubric is in use, and deletes
 * a rubric together with all of its revisions. Revision-wide operations find sibling rows through
 * the uid of the row whose id is given.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.RubricDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.RubricDTO;
import com.tallezo.velrenor.pm.dto.misc.IdIdNameScoreDateDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * DAO for the rubric table. Like questions, the revisions of one rubric share its uid; the current
 * revision has latestrevision NULL and older ones hold the current row's id.
 */
public class RubricDAOJdbc extends GenericJdbcDAO implements RubricDAO {

    private static final String SELECT_QUERY = "SELECT r.id, r.uid, r.name, r.content, r.totalpoints, r.classid, "
            + "r.userid, r.latestrevision FROM rubric r";
    /**
     * The insert and the currval read run together, so setEntityKey takes the new id from the
     * first column of the result.
     */
    private static final String INSERT_QUERY = "INSERT INTO rubric(uid, name, content, totalpoints, classid, userid, "
            + "latestrevision, modified) VALUES (?, ?, ?, ?, ?, ?, ?, NOW());"
            + "SELECT currval('rubric_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE rubric SET uid=?, name=?, content=?, totalpoints=?, classid=?, "
            + "userid=?, latestrevision=?, modified=NOW() WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM rubric WHERE id=?";

    @Override
    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        try {
            ((RubricDTO) checkEntity(entity, RubricDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        // A rubric with an id of 0 or less is treated as new and inserted.
        return ((RubricDTO) checkEntity(entity, RubricDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        RubricDTO dto = (RubricDTO) checkEntity(entity, RubricDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        RubricDTO dto = (RubricDTO) checkEntity(entity, RubricDTO.class);
        // Update passes through here as well, so the generated uid only appears when the stored
        // row had none; existing revisions keep the uid they share.
        if (dto.getUid() == null) {
            dto.setUid(UUID.randomUUID());
        }
        try {
            // Seven fields are bound in the order of the insert, and UPDATE_QUERY has the same
            // order, so the id lands on the eighth placeholder.
            return setParams(stmt, 1, new Object[]{dto.getUid(), dto.getName(), dto.getContent(),
                    dto.getTotalPoints(), dto.getClassId(), dto.getUserId(), dto.getLatestRevision()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        RubricDTO dto = new RubricDTO();
        try {
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            dto.setUid(getUuid(rset.getString(parameterIndex++)));
            dto.setName(rset.getString(parameterIndex++));
            dto.setContent(rset.getString(parameterIndex++));
            double totalPoints = rset.getDouble(parameterIndex++);
            // getDouble returns 0 for SQL NULL, so wasNull keeps a missing total as null rather
            // than as 0 points.
            dto.setTotalPoints(rset.wasNull() ? null : Double.valueOf(totalPoints));
            dto.setClassId(rset.getLong(parameterIndex++));
            dto.setUserId(rset.getLong(parameterIndex++));
            long latestRevision = rset.getLong(parameterIndex++);
            // The same check keeps NULL, which marks the current revision, apart from an id of 0.
            dto.setLatestRevision(rset.wasNull() ? null : Long.valueOf(latestRevision));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    /**
     * The current revisions of the rubrics of the given classes: id, class id, name, points and
     * modification date.
     */
    @Override
    public List<IdIdNameScoreDateDTO> findByClassList(Long[] classIds) throws DAOException {
        // No parameters are bound, so the class list is part of the SQL text made by
        // createInCondition, and the five columns come back as one Object[] per row.
        List<?> rows = selectListWhere(new BaseJdbcDAO.ObjectArrayDAO(this, 5),
                "SELECT r.id, r.classid, r.name, r.totalpoints, r.modified FROM rubric r",
                " WHERE r.latestrevision IS NULL AND r.classid IN " + createInCondition(classIds) + " ORDER BY r.name",
                new Object[]{});
        List<IdIdNameScoreDateDTO> result = new ArrayList<IdIdNameScoreDateDTO>();
        for (Object row : rows) {
            Object[] r = (Object[]) row;
            IdIdNameScoreDateDTO dto = new IdIdNameScoreDateDTO();
            // Numeric columns are read through Number so that any integer type the driver returns
            // converts to long.
            dto.setId(((Number) r[0]).longValue());
            dto.setId2(((Number) r[1]).longValue());
            dto.setName((String) r[2]);
            // totalpoints can be NULL, so a missing score stays null instead of turning into 0.
            dto.setScore(r[3] == null ? null : ((Number) r[3]).doubleValue());
            dto.setDate((Date) r[4]);
            result.add(dto);
        }
        return result;
    }

    /**
     * A rubric is in use when an external assignment or an external grade refers to any of its
     * revisions.
     */
    @Override
    public boolean isInUse(long id) throws DAOException {
        // The subquery finds the uid of the given row, and the count covers every revision with
        // that uid. If no row has that id, the uid is NULL, nothing matches and the result is
        // false.
        return getInt("SELECT count(*) FROM rubric r WHERE r.uid=(SELECT uid FROM rubric WHERE id=?) AND (EXISTS "
                + "(SELECT 1 FROM external_assignment ea WHERE ea.rubricid=r.id) OR EXISTS (SELECT 1 FROM "
                + "external_testrecord et WHERE et.rubricid=r.id))", new Object[]{id}) > 0;
    }

    @Override
    public int deleteRubricWithRevisions(long id) throws DAOException {
        // Every row that shares the given row's uid is deleted. For example, asking with 3 when
        // revisions 3, 5 and 7 share a uid removes all three and returns 3. The id test also
        // removes the row itself when its uid is NULL.
        return delete("DELETE FROM rubric WHERE uid=(SELECT uid FROM rubric WHERE id=?) OR id=?",
                new Object[]{id, id});
    }
}
