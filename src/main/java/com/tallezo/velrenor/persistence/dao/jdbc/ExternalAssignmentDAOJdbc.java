/*
 * Maps external_assignment rows to ExternalAssignmentDTO for the generic JDBC base class.
 * setQueries registers the four SQL strings, the assign methods bind a DTO's values, setEntityKey
 * stores the id read back after an insert, and getObjectFromResultSet turns a SELECT_QUERY row
 * into a DTO. The DTO finders add WHERE clauses to that select. The two rubric listings instead
 * read four-column rows through an ObjectArrayDAO, and toIdNameScoreScore turns them into id,
 * name, score and points possible.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.ExternalAssignmentDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.ExternalAssignmentDTO;
import com.tallezo.velrenor.pm.dto.misc.IdNameScoreScoreDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for external_assignment: work graded outside the system (optionally with a rubric), whose
 * grades are kept in external_testrecord.
 */
public class ExternalAssignmentDAOJdbc extends GenericJdbcDAO implements ExternalAssignmentDAO {

    private static final String SELECT_QUERY = "SELECT ea.id, ea.name, ea.rubricid, ea.classid FROM external_assignment ea";
    /**
     * The insert and the id lookup are sent as one string: once the row is added, PostgreSQL's
     * currval returns the id this session just drew from the sequence, and setEntityKey reads it
     * from column 1.
     */
    private static final String INSERT_QUERY = "INSERT INTO external_assignment(name, rubricid, classid) VALUES (?, ?, ?);"
            + "SELECT currval('external_assignment_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE external_assignment SET name=?, rubricid=?, classid=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM external_assignment WHERE id=?";

    /**
     * id, name, the student's score (or null) and the points possible: the rubric's current
     * revision's points when the assignment has a rubric. The score is the student's latest
     * record's, the one that the rubric preview shows.
     */
    private static final String SELECT_WITH_RUBRIC = "SELECT ea.id, ea.name, %s, COALESCE(r2.totalpoints, "
            + "ea.totalpoints) FROM external_assignment ea LEFT JOIN rubric r1 ON r1.id=ea.rubricid "
            + "LEFT JOIN rubric r2 ON r2.uid=r1.uid AND r2.latestrevision IS NULL ";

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
            ((ExternalAssignmentDTO) checkEntity(entity, ExternalAssignmentDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * An id above 0 is taken to mean the row already exists; 0 or a negative id counts as not yet
     * stored.
     */
    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        return ((ExternalAssignmentDTO) checkEntity(entity, ExternalAssignmentDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        ExternalAssignmentDTO dto = (ExternalAssignmentDTO) checkEntity(entity, ExternalAssignmentDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        ExternalAssignmentDTO dto = (ExternalAssignmentDTO) checkEntity(entity, ExternalAssignmentDTO.class);
        try {
            return setParams(stmt, 1, new Object[]{dto.getName(), dto.getRubricId(), dto.getClassId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // The index returned after binding name, rubricid and classid to placeholders 1 to 3 is
        // where the key goes, so in UPDATE_QUERY the id lands on placeholder 4, the WHERE id=?.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        ExternalAssignmentDTO dto = new ExternalAssignmentDTO();
        try {
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            dto.setName(rset.getString(parameterIndex++));
            // getLong yields 0 for SQL NULL, so wasNull is what separates an assignment without a
            // rubric from a rubric id; the DTO then gets null.
            long rubricId = rset.getLong(parameterIndex++);
            dto.setRubricId(rset.wasNull() ? null : Long.valueOf(rubricId));
            dto.setClassId(rset.getLong(parameterIndex++));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public ExternalAssignmentDTO findByID(long id) throws DAOException {
        return (ExternalAssignmentDTO) findOneWhere(" WHERE ea.id=? ", new Object[]{id});
    }

    @Override
    public ExternalAssignmentDTO findByTestrecordId(long testRecordId) throws DAOException {
        // The subquery picks the assignment of the given grade record; when no record has that id
        // it yields NULL, and ea.id=NULL matches no row.
        return (ExternalAssignmentDTO) findOneWhere(" WHERE ea.id=(SELECT et.externalassignmentid FROM "
                + "external_testrecord et WHERE et.id=?) ", new Object[]{testRecordId});
    }

    @Override
    public List<ExternalAssignmentDTO> findByClass(long classId) throws DAOException {
        return findListWhere(" WHERE ea.classid=? ORDER BY ea.name", new Object[]{classId});
    }

    @Override
    public List<IdNameScoreScoreDTO> findByClassWithRubric(long classId) throws DAOException {
        // The score column is a typed NULL so the rows have the same four columns as the per-user
        // listing; every score comes back null and only the points possible are filled.
        return toIdNameScoreScore(selectListWhere(new BaseJdbcDAO.ObjectArrayDAO(this, 4),
                String.format(SELECT_WITH_RUBRIC, "NULL::double precision"), " WHERE ea.classid=? ORDER BY ea.name",
                new Object[]{classId}));
    }

    @Override
    public List<IdNameScoreScoreDTO> findByClassUserWithRubric(long classId, long userId) throws DAOException {
        // userId is bound first because the join's placeholder comes before the WHERE clause. The
        // join takes only the student's record with the highest id, and the score >= 0 test sits
        // in the join: if that latest record's score is negative, nothing joins and the score is
        // null rather than taken from an older record.
        return toIdNameScoreScore(selectListWhere(new BaseJdbcDAO.ObjectArrayDAO(this, 4),
                String.format(SELECT_WITH_RUBRIC, "et.score") + "LEFT JOIN external_testrecord et ON "
                + "et.id=(SELECT MAX(t.id) FROM external_testrecord t WHERE t.externalassignmentid=ea.id "
                + "AND t.userid=?) AND et.score >= 0 ",
                " WHERE ea.classid=? ORDER BY ea.name", new Object[]{userId, classId}));
    }

    /**
     * Values are read as Number because the driver may return different numeric classes; a null
     * score or points value stays null. For example the row {7, "Lab", NULL, 20} becomes id 7,
     * name Lab, score null, score2 20.0.
     */
    private static List<IdNameScoreScoreDTO> toIdNameScoreScore(List<?> rows) {
        List<IdNameScoreScoreDTO> result = new ArrayList<IdNameScoreScoreDTO>();
        for (Object row : rows) {
            Object[] r = (Object[]) row;
            IdNameScoreScoreDTO dto = new IdNameScoreScoreDTO();
            dto.setId(((Number) r[0]).longValue());
            dto.setName((String) r[1]);
            dto.setScore(r[2] == null ? null : ((Number) r[2]).doubleValue());
            dto.setScore2(r[3] == null ? null : ((Number) r[3]).doubleValue());
            result.add(dto);
        }
        return result;
    }
}
