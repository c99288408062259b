package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentQuestionGroupMapDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.QuestionPairMapJdbcDAO;

/**
 * DAO for assignment_question_group_map, which puts question revisions (questionid) into the
 * question groups of assignments (groupid). Its rows are the pairs { questionid, groupid } as
 * Long[].
 */
public class AssignmentQuestionGroupMapDAOJdbc extends QuestionPairMapJdbcDAO implements AssignmentQuestionGroupMapDAO {

    @Override
    protected String table() {
        return "assignment_question_group_map";
    }

    @Override
    protected String groupColumn() {
        return "groupid";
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
