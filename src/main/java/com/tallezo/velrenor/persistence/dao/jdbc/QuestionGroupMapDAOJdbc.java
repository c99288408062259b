package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.QuestionGroupMapDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * DAO for question_group_map, which files questions in question groups. A row names the question
 * by its current revision id (questionid) and by its header uid (question_uid); its rows are the
 * pairs { questionid, questiongroupid } as Long[].
 */
public class QuestionGroupMapDAOJdbc extends GenericJdbcDAO implements QuestionGroupMapDAO {

    private static final String SELECT_QUERY = "SELECT m.questionid, m.questiongroupid FROM question_group_map m";
    private static final String INSERT_QUERY = "INSERT INTO question_group_map(questionid, questiongroupid) "
            + "VALUES (?, ?)";
    private static final String UPDATE_QUERY = "UPDATE question_group_map SET questionid=?, questiongroupid=? "
            + "WHERE questionid=? AND questiongroupid=?";
    private static final String DELETE_QUERY = "DELETE FROM question_group_map WHERE questionid=? "
            + "AND questiongroupid=?";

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
        return getInt("SELECT count(*) FROM question_group_map WHERE questionid=? AND questiongroupid=?",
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
     * Files the question in the group once; a question already there is left as it is.
     */
    @Override
    public void addQuestionToGroup(long questionId, UUID questionUid, long groupId) throws DAOException {
        update("INSERT INTO question_group_map(questionid, questiongroupid, shadow, question_uid) "
                + "SELECT ?, ?, false, ? WHERE NOT EXISTS (SELECT 1 FROM question_group_map WHERE questiongroupid=? "
                + "AND (questionid=? OR question_uid=?))",
                new Object[]{questionId, groupId, questionUid, groupId, questionId, questionUid});
    }

    @Override
    public int removeQuestionFromGroup(long questionId, UUID questionUid, long groupId) throws DAOException {
        return delete("DELETE FROM question_group_map WHERE questiongroupid=? AND (questionid=? OR question_uid=?)",
                new Object[]{groupId, questionId, questionUid});
    }

    @Override
    public int removeQuestionFromAllGroups(Long questionId) throws DAOException {
        return delete("DELETE FROM question_group_map WHERE questionid=?", new Object[]{questionId});
    }

    /**
     * Points the question's rows at its new revision.
     */
    @Override
    public int updateMapQuestionIds(long questionId, UUID questionUid) throws DAOException {
        return update("UPDATE question_group_map SET questionid=? WHERE question_uid=?",
                new Object[]{questionId, questionUid});
    }
}
