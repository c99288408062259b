/*
 * Adds to GenericDAO lookups and deletes of answer sheet items by test record or user id; deletes
 * return an int, and isCOCTestCompleted answers yes or no for one record.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;

import java.util.List;

public interface AnswerSheetItemDAO extends GenericDAO {
    List<AnswerSheetItemDTO> findByTestRecord(long testRecordId) throws DAOException;

    int deleteByTestRecord(long testRecordId) throws DAOException;

    int deleteByUserId(long userId) throws DAOException;

    boolean isCOCTestCompleted(long testRecordId) throws DAOException;
}
