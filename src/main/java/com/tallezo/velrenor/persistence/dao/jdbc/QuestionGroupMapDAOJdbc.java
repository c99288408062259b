package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.QuestionGroupMapDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.QuestionPairMapJdbcDAO;

import java.util.UUID;

/**
 * DAO for question_group_map, which files questions in question groups. A row names the question
 * by its current revision id (questionid) and by its header uid (question_uid); its rows are the
 * pairs { questionid, questiongroupid } as Long[].
 */
public class QuestionGroupMapDAOJdbc extends QuestionPairMapJdbcDAO implements QuestionGroupMapDAO {

    @Override
    protected String table() {
        return "question_group_map";
    }

    @Override
    protected String groupColumn() {
        return "questiongroupid";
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
