/*
 * Maps external_testrecord rows, a student's grade on an external assignment, to
 * ExternalTestRecordDTO. setQueries hands the SQL strings to the base class, the assign methods
 * bind a DTO's values for insert and update, and getObjectFromResultSet builds a DTO from a
 * SELECT_QUERY row. The date column is never bound from the DTO: the SQL sets it to NOW() on both
 * insert and update, so each save stamps the current time. The finders add WHERE clauses to the
 * shared select.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.ExternalTestRecordDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.ExternalTestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DAO for external_testrecord: a student's grade on an external assignment, with the rubric
 * revision it was graded by and the filled-in rubric (rubricresult).
 */
public class ExternalTestRecordDAOJdbc extends GenericJdbcDAO implements ExternalTestRecordDAO {

    private static final String SELECT_QUERY = "SELECT et.id, et.userid, et.rubricid, et.score, et.rubricresult, "
            + "et.externalassignmentid, et.classid FROM external_testrecord et";
    /**
     * NOW() is written into the SQL, so only six values are bound; currval then returns the id
     * just drawn from external_testrecord_id_seq for setEntityKey.
     */
    private static final String INSERT_QUERY = "INSERT INTO external_testrecord(userid, rubricid, score, rubricresult, "
            + "externalassignmentid, classid, date) VALUES (?, ?, ?, ?, ?, ?, NOW());"
            + "SELECT currval('external_testrecord_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE external_testrecord SET userid=?, rubricid=?, score=?, "
            + "rubricresult=?, externalassignmentid=?, classid=?, date=NOW() WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM external_testrecord WHERE id=?";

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
            ((ExternalTestRecordDTO) checkEntity(entity, ExternalTestRecordDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        return ((ExternalTestRecordDTO) checkEntity(entity, ExternalTestRecordDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        ExternalTestRecordDTO dto = (ExternalTestRecordDTO) checkEntity(entity, ExternalTestRecordDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        ExternalTestRecordDTO dto = (ExternalTestRecordDTO) checkEntity(entity, ExternalTestRecordDTO.class);
        try {
            // getUser() must be set, since only the user's id is stored; the six values fill
            // placeholders 1 to 6 in both INSERT_QUERY and UPDATE_QUERY.
            return setParams(stmt, 1, new Object[]{dto.getUser().getId(), dto.getRubricId(), dto.getScore(),
                    dto.getRubricResult(), dto.getAssignmentId(), dto.getClassId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // With six columns bound, the id goes on placeholder 7, the WHERE id=? of UPDATE_QUERY.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        ExternalTestRecordDTO dto = new ExternalTestRecordDTO();
        UserDTO user = new UserDTO();
        try {
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            // The user is rebuilt holding only its id; its other fields stay unset.
            user.setObjectId(rset.getLong(parameterIndex++));
            long rubricId = rset.getLong(parameterIndex++);
            dto.setRubricId(rset.wasNull() ? null : Long.valueOf(rubricId));
            // getDouble gives 0.0 for NULL, so wasNull keeps an ungraded record's score null
            // instead of 0.
            double score = rset.getDouble(parameterIndex++);
            dto.setScore(rset.wasNull() ? null : Double.valueOf(score));
            dto.setRubricResult(rset.getString(parameterIndex++));
            dto.setAssignmentId(rset.getLong(parameterIndex++));
            dto.setClassId(rset.getLong(parameterIndex++));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        dto.setUser(user);
        return dto;
    }

    @Override
    public ExternalTestRecordDTO findByID(long id) throws DAOException {
        return (ExternalTestRecordDTO) findOneWhere(" WHERE et.id=? ", new Object[]{id});
    }

    @Override
    public ExternalTestRecordDTO getRecordByUserAssignment(long assignmentId, long classId, long userId)
            throws DAOException {
        // Sorting by id descending puts the newest record for that student, assignment and class
        // first when several exist.
        return (ExternalTestRecordDTO) findOneWhere(" WHERE et.externalassignmentid=? AND et.classid=? "
                + "AND et.userid=? ORDER BY et.id DESC", new Object[]{assignmentId, classId, userId});
    }

    @Override
    public int deleteByUserId(long userId) throws DAOException {
        // Removes the user's grade records on every assignment and returns the count from delete.
        return delete("DELETE FROM external_testrecord WHERE userid=?", new Object[]{userId});
    }
}
