/*
 * Declares the gradebook's read queries, each taking its conditions from a ClauseBean and
 * returning rows as Object arrays whose column layout the caller must know; a failure is reported
 * as DAOException.
 */
package com.tallezo.velrenor.gbk.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.gbk.clause.ClauseBean;

import java.util.List;

public interface GbkDAO {

	public List<Object[]> getExternalGrades(ClauseBean clauseBean) throws DAOException;
	public List<Object[]> getStudentExternalGrades(ClauseBean clauseBean) throws DAOException;
	public List<Object[]> getUsersInClass(ClauseBean clauseBean) throws DAOException;
	/**
	 * Methods with resultType take the search form's result type, as QuestionDetailsController
	 * passes it; ItemStatisticsUtil reads 1, 2 and 3 as the best, latest and earliest attempt.
	 */
	public List<Object[]> getClassGrades(ClauseBean clauseBean, int resultType) throws DAOException;
	public List<Object[]> getAverageClassGrades(ClauseBean clauseBean) throws DAOException;
	public List<Object[]> getAssignmentGrades(ClauseBean clauseBean, int resultType) throws DAOException;
	public List<Object[]> getAverageAssignmentGrades(ClauseBean clauseBean) throws DAOException;
	public List<Object[]> getQGroupGrades(ClauseBean clauseBean, int resultType) throws DAOException;
	public List<Object[]> getAverageQGroupGrades(ClauseBean clauseBean) throws DAOException;
	public List<Object[]> getAdaptiveAssignmentGrades(ClauseBean clauseBean, int resultType) throws DAOException;
	public List<Object[]> getAverageStudentGrades(ClauseBean clauseBean) throws DAOException;
	public List<Object[]> getStudentGrades(ClauseBean clauseBean, int resultType) throws DAOException;
	/**
	 * QuestionTable reads these rows by fixed index, up to column 22 for the assignment id, so
	 * reordering the columns breaks it.
	 */
	public List<Object[]> getQuestionDetails(ClauseBean clauseBean, int resultType) throws DAOException;
	public List<Object[]> getStudentReport(ClauseBean clauseBean) throws DAOException;
	public List<Object[]> getBestStudentReport(ClauseBean clauseBean) throws DAOException;
	public Integer getStudentAssignmentCount(ClauseBean clauseBean, Boolean passed, boolean external) throws DAOException;
	/**
	 * GbkServiceProvider reads each row as grade then score, over the given question and revision
	 * ids.
	 */
	public List<Object[]> getIndividualQuestionStatistics(Long[] questionids) throws DAOException;
	public Double getIndividualQuestionAvg(Long[] questionids) throws DAOException;
	public List<Object[]> getQuestionStatistics(ClauseBean clauseBean, String sort) throws DAOException;
	public List<Object[]> getQuestionStatisticResponses(ClauseBean clauseBean, String sort) throws DAOException;
	public List<Object[]> getCorrectByBranch(long trId) throws DAOException;
	public Double getAdaptiveAssignmentTotal(long trId) throws DAOException;
}
