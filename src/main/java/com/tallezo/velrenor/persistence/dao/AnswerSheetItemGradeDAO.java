/*
 * Adds to GenericDAO the grades of one answer sheet item, and bulk deletes by test record or by
 * user that each return an int.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemGradeDTO;

import java.util.List;

public interface AnswerSheetItemGradeDAO extends GenericDAO {
    List<AnswerSheetItemGradeDTO> findByAnswerSheetItemId(long answerSheetItemId) throws DAOException;

    int deleteByTestRecord(long testRecordId) throws DAOException;

    int deleteByUserId(long userId) throws DAOException;
}
