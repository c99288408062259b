/*
 * Declares how questions are filed into and out of question groups: adding to or removing from one
 * group, removing from every group, and updating a question's group entries, with
 * ServiceProviderException on failure.
 */
package com.tallezo.velrenor.persistence.service.questiongroupmap;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;

/**
 * Files questions in question groups.
 */
public interface IQuestionGroupMapServiceProvider extends IBaseServiceProvider {
    void addQuestionToGroup(QuestionDTO question, QuestionGroupDTO group) throws ServiceProviderException;

    void removeQuestionFromGroup(QuestionDTO question, QuestionGroupDTO group) throws ServiceProviderException;

    void removeQuestionFromAllGroups(Long questionId) throws ServiceProviderException;

    void updateMapQuestionIds(QuestionDTO question) throws ServiceProviderException;
}
