/*
 * Declares the lookup, deletions and completion check for answer-sheet items, each keyed by a
 * plain long id and each reporting failure as the checked ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.answersheetitem;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;

import java.util.List;

/**
 * The answer-sheet items of test records.
 */
public interface IAnswerSheetItemServiceProvider extends IBaseServiceProvider {
    List<AnswerSheetItemDTO> findByTestRecord(long testRecordId) throws ServiceProviderException;

    void deleteByTestRecord(long testRecordId) throws ServiceProviderException;

    void deleteByUserId(long userId) throws ServiceProviderException;

    /**
     * Keyed by test record, the same way as findByTestRecord.
     */
    boolean isCOCTestCompleted(long testRecordId) throws ServiceProviderException;
}
