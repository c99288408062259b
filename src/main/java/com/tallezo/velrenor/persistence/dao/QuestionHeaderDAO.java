/*
 * Declares question header lookups and paged listings on top of GenericDAO. Each listing has a
 * count method with the same filters but no QuestionSorterPager, so the count cannot depend on
 * paging while the list returns one sorted page.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.QuestionSorterPager;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;

import java.util.List;
import java.util.UUID;

public interface QuestionHeaderDAO extends GenericDAO {
    QuestionHeaderDTO getQuestionHeader(UUID uid) throws DAOException;

    QuestionHeaderDTO getQuestionHeaderByUidOrClonedFrom(UUID uid, long classId) throws DAOException;

    /**
     * Privacy is the PRIVACY_LEVEL enum here, not the int taken by QuestionGroupDAO, and deleted
     * chooses rows by their deleted state.
     */
    List<QuestionHeaderDTO> getQuestionsByClassIds(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted,
            QuestionSorterPager pager) throws DAOException;

    int countQuestionsByClassIds(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted) throws DAOException;

    List<QuestionHeaderDTO> getQuestionNotInGroups(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted,
            QuestionSorterPager pager) throws DAOException;

    int countQuestionNotInGroups(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted) throws DAOException;

    List<QuestionHeaderDTO> searchQuestions(QuestionSearcher searcher, QuestionSorterPager pager) throws DAOException;

    int countSearchQuestions(QuestionSearcher searcher) throws DAOException;

    List<String> getInfoFieldsByQuestionGroup(QuestionGroupDTO group, PRIVACY_LEVEL privacy, boolean deleted)
            throws DAOException;
}
