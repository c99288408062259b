/*
 * Service contract for test records: fetching one by id, listing active or inactive records by
 * assignment, user or class, scoring a user on an assignment, producing filtered score lists and
 * record lists, and deleting a user's records.
 */
package com.tallezo.velrenor.persistence.service.testrecord;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.utils.TestRecordFilter;
import com.tallezo.velrenor.persistence.utils.TestRecordOrderSpec;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.misc.IdStringScoreDateDataDTO;

import java.util.List;

/**
 * Test records (attempts at assignments) and their scores.
 */
public interface ITestRecordServiceProvider extends IBaseServiceProvider {
    TestRecordDTO findByID(long id) throws ServiceProviderException;

    /**
     * Takes the assignment id first, then the class id. No user id is given, so the call is not
     * limited to one user by its arguments.
     */
    List<TestRecordDTO> getActive(long asgnId, long classId) throws ServiceProviderException;

    List<TestRecordDTO> getActiveByUserInClass(long userId, long classId) throws ServiceProviderException;

    TestRecordDTO getActiveForUserByAssignment(long userId, long asgnId, long classId) throws ServiceProviderException;

    TestRecordDTO getLatestForUserByAssignment(long userId, long asgnId, long classId) throws ServiceProviderException;

    TestRecordDTO getMostRecentlyStartedByStudent(long userId) throws ServiceProviderException;

    List<TestRecordDTO> getInactiveByUser(long userId, long classId) throws ServiceProviderException;

    List<TestRecordDTO> getInactiveForUserByAssignment(long userId, long asgnId, long classId) throws ServiceProviderException;

    /**
     * Takes class id, user id and assignment id in that order. The per-user lookups above instead
     * put the user id first and the class id last.
     */
    Double getBestScore(long classId, long userId, long asgnId) throws ServiceProviderException;

    Double getAverageScore(long classId, long userId, long asgnId) throws ServiceProviderException;

    /**
     * The three score lists each take one TestRecordFilter and return id-string-score-date rows
     * rather than full TestRecordDTOs.
     */
    List<IdStringScoreDateDataDTO> getBestScores(TestRecordFilter filter) throws ServiceProviderException;

    List<IdStringScoreDateDataDTO> getAverageScores(TestRecordFilter filter) throws ServiceProviderException;

    List<IdStringScoreDateDataDTO> getLastScores(TestRecordFilter filter) throws ServiceProviderException;

    List<TestRecordDTO> getTestRecords(TestRecordFilter filter, TestRecordOrderSpec orderSpec) throws ServiceProviderException;

    void deleteByUserId(long userId) throws ServiceProviderException;
}
