/*
 * Adds to GenericDAO one call that links a question id to a group id.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;


public interface AssignmentQuestionGroupMapDAO extends GenericDAO {
    void addQuestionToGroup(long questionId, long groupId) throws DAOException;
}
