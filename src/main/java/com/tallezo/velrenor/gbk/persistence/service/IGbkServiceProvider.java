/*
 * Declares the gradebook service calls that GbkServiceProvider implements: question statistics and
 * their responses by conditions and sort, a student's assignment count, and the statistics of one
 * question.
 */
package com.tallezo.velrenor.gbk.persistence.service;

import com.tallezo.velrenor.gbk.clause.ClauseBean;
import com.tallezo.velrenor.gbk.questionStatistics.beans.QuestionStatistics;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;

import java.util.List;

/**
 * Gradebook queries.
 */
public interface IGbkServiceProvider {
    List<Object[]> getQuestionStatistics(ClauseBean clauseBean, String sort) throws ServiceProviderException;

    List<Object[]> getQuestionStatisticResponses(ClauseBean clauseBean, String sort) throws ServiceProviderException;

    int getStudentAssignmentCount(ClauseBean clauseBean, Boolean passed, boolean external)
            throws ServiceProviderException;

    /**
     * includeRevisions adds the question's earlier revisions to the answers counted.
     */
    QuestionStatistics getIndividualQuestionStatistics(long questionId, boolean includeRevisions)
            throws ServiceProviderException;
}
