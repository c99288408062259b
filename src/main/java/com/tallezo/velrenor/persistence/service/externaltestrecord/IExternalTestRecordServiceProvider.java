/*
 * Declares lookups of external test records and their removal per user, on top of the inherited
 * common operations.
 */
package com.tallezo.velrenor.persistence.service.externaltestrecord;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ExternalTestRecordDTO;

/**
 * Grades of external assignments.
 */
public interface IExternalTestRecordServiceProvider extends IBaseServiceProvider {
    ExternalTestRecordDTO findByID(long id) throws ServiceProviderException;

    /**
     * Identifies one record by assignment, class and user, in that parameter order.
     */
    ExternalTestRecordDTO getRecordByUserAssignment(long assignmentId, long classId, long userId) throws ServiceProviderException;

    void deleteByUserId(long userId) throws ServiceProviderException;
}
