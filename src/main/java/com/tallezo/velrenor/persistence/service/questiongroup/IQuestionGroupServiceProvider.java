/*
 * Declares the question group service: lookups of single groups by id, uid, name or parent;
 * listings by class, parent, privacy, user or search term; group paths; deletion; and saving.
 * Every method reports failures as ServiceProviderException, and QuestionGroupServiceProvider
 * implements it.
 */
package com.tallezo.velrenor.persistence.service.questiongroup;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupPathNodeDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.misc.IdNameDTO;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Question groups: the folders of questions, owned by classes.
 */
public interface IQuestionGroupServiceProvider extends IBaseServiceProvider {
    /**
     * In QuestionGroupServiceProvider the returned group comes with its chain of ancestors linked
     * through getParent.
     */
    QuestionGroupDTO getGroup(long id) throws ServiceProviderException;

    QuestionGroupDTO getGroup(UUID uid) throws ServiceProviderException;

    QuestionGroupDTO getGroupByName(String name, ClassDTO author) throws ServiceProviderException;

    QuestionGroupDTO getGroupByName(String name, long classId) throws ServiceProviderException;

    /**
     * parentGroupId is boxed and is passed unchanged to the DAO, so the DAO decides what a null
     * parent matches.
     */
    QuestionGroupDTO getGroupByNameAndParent(String name, Long parentGroupId, long classId) throws ServiceProviderException;

    QuestionGroupDTO getGroupByUidOrClonedFrom(UUID uid, long classId) throws ServiceProviderException;

    int getChildrenCountByParentId(long parentId) throws ServiceProviderException;

    void deleteGroupById(long groupId, long classId) throws ServiceProviderException;

    void deleteGroupByName(String name, long classId) throws ServiceProviderException;

    List<QuestionGroupDTO> findGroups(ClassDTO creator) throws ServiceProviderException;

    List<QuestionGroupDTO> findGroupsByParent(QuestionGroupDTO parent) throws ServiceProviderException;

    /**
     * In QuestionGroupServiceProvider the classes are reduced to their ids in list order before
     * the query, and a null element throws NullPointerException.
     */
    List<QuestionGroupDTO> findTopGroups(List<ClassDTO> classes) throws ServiceProviderException;

    List<QuestionGroupDTO> findTopGroupsByPrivacy(PRIVACY_LEVEL privacy) throws ServiceProviderException;

    List<QuestionGroupDTO> findUserGroups(UserDTO user) throws ServiceProviderException;

    List<QuestionGroupDTO> findQuestionGroupsByPrivacyAndSearchTerm(PRIVACY_LEVEL privacy, String term) throws ServiceProviderException;

    List<QuestionGroupDTO> findQuestionGroupsByUserAndSearchTerm(Long userId, String term) throws ServiceProviderException;

    List<QuestionGroupDTO> findQuestionGroupsByClassesAndSearchTerm(List<ClassDTO> classes, String term) throws ServiceProviderException;

    /**
     * Returns one node for each id that resolves to a group, holding ids, names and descriptions
     * from the top group down; unknown ids are dropped, so the list can be shorter than the set.
     */
    List<QuestionGroupPathNodeDTO> getGroupPath(Set<Long> groupIds) throws ServiceProviderException;

    List<QuestionGroupDTO> getGroupsByQuestion(QuestionHeaderDTO question, PRIVACY_LEVEL privacy) throws ServiceProviderException;

    List<IdNameDTO> getTopGroupNamesByCreator(Long[] classIds) throws ServiceProviderException;

    void saveGroup(QuestionGroupDTO group) throws ServiceProviderException;
}
