/*
 * Adds to GenericDAO the adding and removing of question-group links, naming each question by both
 * id and UUID; the remove and update calls return an int.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;

import java.util.UUID;

public interface QuestionGroupMapDAO extends GenericDAO {
    void addQuestionToGroup(long questionId, UUID questionUid, long groupId) throws DAOException;

    int removeQuestionFromGroup(long questionId, UUID questionUid, long groupId) throws DAOException;

    int removeQuestionFromAllGroups(Long questionId) throws DAOException;

    int updateMapQuestionIds(long questionId, UUID questionUid) throws DAOException;
}
