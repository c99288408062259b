/*
 * Declares question group queries on top of GenericDAO: one group by id, UUID, name, or name and
 * parent within a class; lists by class, parent, privacy, user or search term; child counts; and
 * deletes. Class filters come as a single long or as a Long array.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.misc.IdNameDTO;

import java.util.List;
import java.util.UUID;

public interface QuestionGroupDAO extends GenericDAO {
    QuestionGroupDTO getGroup(long id) throws DAOException;

    QuestionGroupDTO getGroup(UUID uid) throws DAOException;

    QuestionGroupDTO getGroupByName(String name, long classId) throws DAOException;

    /**
     * The parent id is a boxed Long, so null is allowed by the type, unlike the primitive class
     * id.
     */
    QuestionGroupDTO getGroupByNameAndParent(String name, Long parentGroupId, long classId) throws DAOException;

    QuestionGroupDTO getGroupByUidOrClonedFrom(UUID uid, long classId) throws DAOException;

    int getChildrenCountByParentId(long parentId) throws DAOException;

    /**
     * Both deletes are scoped by class id as well as by the group key, and return an int.
     */
    int deleteGroupById(long groupId, long classId) throws DAOException;

    int deleteGroupByName(String name, long classId) throws DAOException;

    List<QuestionGroupDTO> findGroups(long classId) throws DAOException;

    List<QuestionGroupDTO> findGroupsByParent(long parentId) throws DAOException;

    List<QuestionGroupDTO> findTopGroups(Long[] classIds) throws DAOException;

    List<QuestionGroupDTO> findTopGroupsByPrivacy(int privacy) throws DAOException;

    List<QuestionGroupDTO> findUserGroups(long userId) throws DAOException;

    List<QuestionGroupDTO> findQuestionGroupsByPrivacyAndSearchTerm(int privacy, String term) throws DAOException;

    List<QuestionGroupDTO> findQuestionGroupsByUserAndSearchTerm(Long userId, String term) throws DAOException;

    List<QuestionGroupDTO> findQuestionGroupsByClassesAndSearchTerm(Long[] classIds, String term) throws DAOException;

    /**
     * Privacy is an int here, the same form the privacy-filtered list queries take.
     */
    List<QuestionGroupDTO> getGroupsByQuestion(UUID questionUid, int privacy) throws DAOException;

    List<IdNameDTO> getTopGroupNamesByCreator(Long[] classIds) throws DAOException;
}
