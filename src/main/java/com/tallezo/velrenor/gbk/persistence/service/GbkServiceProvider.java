/*
 * Serves gradebook queries by passing calls to one GbkDAOJdbc and wrapping each DAOException in
 * ServiceProviderException. The other methods only forward; getIndividualQuestionStatistics
 * gathers a question's ids, reshapes the DAO's grade and score pairs into the row layout
 * ItemStatisticsUtil expects, and copies the computed figures into one QuestionStatistics.
 */
package com.tallezo.velrenor.gbk.persistence.service;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.gbk.clause.ClauseBean;
import com.tallezo.velrenor.gbk.persistence.dao.GbkDAO;
import com.tallezo.velrenor.gbk.persistence.dao.jdbc.GbkDAOJdbc;
import com.tallezo.velrenor.gbk.questionStatistics.ItemStatisticsUtil;
import com.tallezo.velrenor.gbk.questionStatistics.ItemStatisticsUtil.IRDataBean;
import com.tallezo.velrenor.gbk.questionStatistics.beans.ISDataBean;
import com.tallezo.velrenor.gbk.questionStatistics.beans.QuestionStatistics;
import com.tallezo.velrenor.persistence.dao.QuestionDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.QuestionDAOJdbc;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IGbkServiceProvider over GbkDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class GbkServiceProvider implements IGbkServiceProvider {

    /**
     * Created once per provider and shared by every call on it.
     */
    private final GbkDAO dao = new GbkDAOJdbc();

    @Override
    public List<Object[]> getQuestionStatistics(ClauseBean clauseBean, String sort) throws ServiceProviderException {
        try {
            return dao.getQuestionStatistics(clauseBean, sort);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<Object[]> getQuestionStatisticResponses(ClauseBean clauseBean, String sort)
            throws ServiceProviderException {
        try {
            return dao.getQuestionStatisticResponses(clauseBean, sort);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public int getStudentAssignmentCount(ClauseBean clauseBean, Boolean passed, boolean external)
            throws ServiceProviderException {
        try {
            return dao.getStudentAssignmentCount(clauseBean, passed, external);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The statistics of one question over every answer to it (and to its earlier revisions when
     * includeRevisions): the item statistics of ItemStatisticsUtil, with each answer's grade set
     * against its attempt's score.
     */
    @Override
    public QuestionStatistics getIndividualQuestionStatistics(long questionId, boolean includeRevisions)
            throws ServiceProviderException {
        try {
            // The question's own id comes first, then one id for each earlier revision when asked;
            // both queries below take the whole set.
            List<Long> ids = new ArrayList<Long>();
            ids.add(questionId);
            if (includeRevisions) {
                QuestionDAO questions = new QuestionDAOJdbc();
                for (QuestionDTO revision : questions.getPreviousRevisions(questionId)) {
                    ids.add(revision.getId());
                }
            }
            Long[] questionIds = ids.toArray(new Long[ids.size()]);
            // Each (grade, score) row becomes an item statistics row of one question: [user,
            // assignment, record, score, start, group, ref, grade].
            List<Object[]> rows = new ArrayList<Object[]>();
            for (Object[] answer : dao.getIndividualQuestionStatistics(questionIds)) {
                // All rows share assignment 0, group 0 and ref 0, so ItemStatisticsUtil sees a
                // single item; the record number is the row's index. For example answers (1.0, 8)
                // and (0.5, 6) become [0,0,0,8,null,0,0,1.0] and [0,0,1,6,null,0,0,0.5].
                rows.add(new Object[]{0L, 0L, (long) rows.size(), answer[1], null, 0, 0, answer[0]});
            }
            QuestionStatistics statistics = new QuestionStatistics();
            // With a single item key the map holds one entry, or none when no answer was found, in
            // which case these fields are not set.
            for (ISDataBean item : ItemStatisticsUtil.computeItemStats(rows).values()) {
                statistics.setCount(item.getCount());
                statistics.setPValue(item.getPValue());
                statistics.setDValue(item.getDValue());
                statistics.setPBiserial(item.getPBiserial());
                statistics.setRBiserial(item.getRBiserial());
            }
            // Counts grade 1 or more as correct, 0 or less as incorrect, and anything between as
            // partial.
            for (IRDataBean item : ItemStatisticsUtil.computeItemResponseStats(rows).values()) {
                statistics.setCorrect(item.getCorrect());
                statistics.setIncorrect(item.getIncorrect());
                statistics.setPartial(item.getPartial());
            }
            // The average comes from its own query over the same ids; a null result is stored as
            // 0.
            Double average = dao.getIndividualQuestionAvg(questionIds);
            statistics.setAverage(average == null ? 0 : average);
            return statistics;
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
