/*
 * Declares the lookup of grades by answer-sheet item and their deletion by test record or by user,
 * all failing with ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.answersheetitemgrade;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemGradeDTO;

import java.util.List;

/**
 * The grade history of answer-sheet items.
 */
public interface IAnswerSheetItemGradeServiceProvider extends IBaseServiceProvider {
    /**
     * Keyed by the answer-sheet item id, not by the test record.
     */
    List<AnswerSheetItemGradeDTO> findByAnswerSheetItemId(long answerSheetItemId) throws ServiceProviderException;

    void deleteByTestRecord(long testRecordId) throws ServiceProviderException;

    void deleteByUserId(long userId) throws ServiceProviderException;
}
