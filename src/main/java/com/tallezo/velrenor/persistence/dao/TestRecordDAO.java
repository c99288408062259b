/*
 * Declares test record queries on top of GenericDAO: lookups by id, user, class and assignment,
 * split into active and inactive records, together with counts, bulk deletes and score summaries.
 * Filtered reports take a TestRecordFilter, and the two record listings also take a
 * TestRecordOrderSpec for ordering.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.utils.TestRecordFilter;
import com.tallezo.velrenor.persistence.utils.TestRecordOrderSpec;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.misc.IdScoreUseridDTO;
import com.tallezo.velrenor.pm.dto.misc.IdStringScoreDateDataDTO;

import java.util.List;

public interface TestRecordDAO extends GenericDAO {

	public TestRecordDTO findByID(long testId) throws DAOException;
	public List<TestRecordDTO> getInactiveByUser(long userId, long classid) throws DAOException;
	public TestRecordDTO getLastInactiveByUser(long userId) throws DAOException;
	public List<TestRecordDTO> getActiveByUser(long userId) throws DAOException;
	public List<TestRecordDTO> getActiveByUserInClass(long userId, long classid) throws DAOException;
	public TestRecordDTO getMostRecentlyStartedByStudent(long userId) throws DAOException;
	/**
	 * getActive is overloaded with different returns: a boxed Long assignment id, or an assignment
	 * and a class, gives a list, while adding a list of Short role ids gives an Integer.
	 */
	public List<TestRecordDTO> getActive(Long asgnId) throws DAOException;
	/**
	 * Counts come back boxed as Integer, and these overloads take boxed Long ids, unlike most of
	 * the primitive long arguments in this interface.
	 */
	public Integer getActiveCountByAssignment(Long asgnid) throws DAOException;
	public Integer getActiveCountByAssignment(Long asgnid, Long classid) throws DAOException;
	public List<TestRecordDTO> getActive(long asgnId, long classId) throws DAOException;
	public TestRecordDTO getActiveForUserByAssignment(long userId, long asgnId, long classId) throws DAOException;
	public TestRecordDTO getLatestForUserByAssignment(long userId, long asgnId, long classId) throws DAOException;
	public Integer getActive(long asgnId, long classId, List<Short> roleIds) throws DAOException;
	public List<TestRecordDTO> getTestRecordsByAssignment(Long assignmentId) throws DAOException;
	public Integer getTestRecordCountByAssignment(Long assignmentId) throws DAOException;
	public Integer getTestRecordCountByClassAssignment(Long classId, Long assignmentId) throws DAOException;
	/**
	 * Both return compact IdScoreUseridDTO rows for one assignment instead of full TestRecordDTO
	 * records.
	 */
	public List<IdScoreUseridDTO> findBestByUser(long asgnid) throws DAOException;
	public List<IdScoreUseridDTO> findLatestByUser(long asgnid) throws DAOException;
	public List<TestRecordDTO> findByUser(long userId) throws DAOException;
	public List<TestRecordDTO> findByUserAndClass(long userId, long classId) throws DAOException;
	/**
	 * Deletes a list the caller supplies and returns nothing, while the id-based deletes below
	 * return an int.
	 */
	public void deleteRecords(List<TestRecordDTO> list) throws DAOException;
	public int deleteByUserId(long userId) throws DAOException;
	public int deleteByAssignmentInClass(long classId, long asgnId) throws DAOException;
	public int deleteByAssignment(long asgnId) throws DAOException;
	/**
	 * Returns raw Object[] rows, so callers must know the column order the implementation
	 * produces; getTestRecords takes the same filter and order spec but yields typed DTOs.
	 */
	public List<Object[]> getAveragedTestRecords(TestRecordFilter filter, TestRecordOrderSpec orderSpec) throws DAOException;
	public List<TestRecordDTO> getTestRecords(TestRecordFilter filter, TestRecordOrderSpec orderSpec) throws DAOException;
	public boolean existByClassAssignment(long classId, long assignmentId) throws DAOException;
	public boolean existByAssignment(long assignmentId) throws DAOException;
	/**
	 * Both return a boxed Double, so an implementation is free to return null.
	 */
	public Double getBestScore(long classId, long userId, long assignmentId) throws DAOException;
	public Double getAverageScore(long classId, long userId, long assignmentId) throws DAOException;
	public List<IdStringScoreDateDataDTO> getBestScores(TestRecordFilter filter) throws DAOException;
	public List<IdStringScoreDateDataDTO> getAverageScores(TestRecordFilter filter) throws DAOException;
	public List<IdStringScoreDateDataDTO> getLastScores(TestRecordFilter filter) throws DAOException;
	public List<TestRecordDTO> getInactiveForUserByAssignment(long userId, long asgnId, long classId) throws DAOException;
}
