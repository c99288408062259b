/*
 * Declares the question header service: lookups by uid or by cloned origin, paged listings and
 * counts of class questions overall or outside any group, searches driven by a QuestionSearcher,
 * and the info field values of a group.
 */
package com.tallezo.velrenor.persistence.service.questionheader;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.QuestionSorterPager;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;

import java.util.List;
import java.util.UUID;

/**
 * Question headers: one for each question, whatever its revisions.
 */
public interface IQuestionHeaderServiceProvider extends IBaseServiceProvider {
    QuestionHeaderDTO getQuestionHeader(UUID uid) throws ServiceProviderException;

    QuestionHeaderDTO getQuestionHeaderByUidOrClonedFrom(UUID uid, long classId) throws ServiceProviderException;

    /**
     * Each listing has a count method that takes the same filters without the pager, for example
     * getQuestionsByClassIds and countQuestionsByClassIds.
     */
    List<QuestionHeaderDTO> getQuestionsByClassIds(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted, QuestionSorterPager pager) throws ServiceProviderException;

    int countQuestionsByClassIds(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted) throws ServiceProviderException;

    List<QuestionHeaderDTO> getQuestionNotInGroups(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted, QuestionSorterPager pager) throws ServiceProviderException;

    int countQuestionNotInGroups(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted) throws ServiceProviderException;

    List<QuestionHeaderDTO> searchQuestions(QuestionSearcher searcher, QuestionSorterPager pager) throws ServiceProviderException;

    /**
     * Returns a boxed Integer, unlike the int returned by the other counts.
     */
    Integer countSearchQuestions(QuestionSearcher searcher) throws ServiceProviderException;

    /**
     * In QuestionHeaderServiceProvider the group and the privacy go to the DAO whole, not as ids.
     */
    List<String> getInfoFieldsByQuestionGroup(QuestionGroupDTO group, PRIVACY_LEVEL privacy, boolean deleted) throws ServiceProviderException;
}
