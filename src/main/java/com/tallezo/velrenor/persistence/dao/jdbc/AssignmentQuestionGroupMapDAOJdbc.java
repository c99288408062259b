package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentQuestionGroupMapDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DAO for assignment_question_group_map, which puts question revisions (questionid) into the
 * question groups of assignments (groupid). Its rows are the pairs { questionid, groupid } as
 * Long[].
 */
public class AssignmentQuestionGroupMapDAOJdbc extends GenericJdbcDAO implements AssignmentQuestionGroupMapDAO {

    private static final String SELECT_QUERY = "SELECT m.questionid, m.groupid FROM assignment_question_group_map m";
    private static final String INSERT_QUERY = "INSERT INTO assignment_question_group_map(questionid, groupid) "
            + "VALUES (?, ?)";
    private static final String UPDATE_QUERY = "UPDATE assignment_question_group_map SET questionid=?, groupid=? "
            + "WHERE questionid=? AND groupid=?";
    private static final String DELETE_QUERY = "DELETE FROM assignment_question_group_map WHERE questionid=? "
            + "AND groupid=?";

    @Override
    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        // the pair is its own key
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        Long[] pair = (Long[]) checkEntity(entity, Long[].class);
        return getInt("SELECT count(*) FROM assignment_question_group_map WHERE questionid=? AND groupid=?",
                new Object[]{pair[0], pair[1]}) > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        Long[] pair = (Long[]) checkEntity(entity, Long[].class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{pair[0], pair[1]});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        return assignKeyFields(stmt, entity, 1);
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        try {
            return new Long[]{rset.getLong(1), rset.getLong(2)};
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Adds the question to the group once; a pair already there is left as it is.
     */
    @Override
    public void addQuestionToGroup(long questionId, long groupId) throws DAOException {
        update("INSERT INTO assignment_question_group_map(questionid, groupid) SELECT ?, ? WHERE NOT EXISTS "
                + "(SELECT 1 FROM assignment_question_group_map WHERE questionid=? AND groupid=?)",
                new Object[]{questionId, groupId, questionId, groupId});
    }
}
