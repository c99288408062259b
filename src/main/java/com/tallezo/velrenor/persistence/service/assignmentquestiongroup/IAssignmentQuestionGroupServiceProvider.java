/*
 * Declares the service for question groups of assignments, adding a lookup by UUID to the
 * inherited common operations.
 */
package com.tallezo.velrenor.persistence.service.assignmentquestiongroup;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentQuestionGroupDTO;

import java.util.UUID;

/**
 * The question groups of assignments.
 */
public interface IAssignmentQuestionGroupServiceProvider extends IBaseServiceProvider {
    /**
     * Keyed by UUID, not the numeric id that findByTheId takes.
     */
    AssignmentQuestionGroupDTO findByUid(UUID uid) throws ServiceProviderException;
}
