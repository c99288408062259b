/*
 * Declares lookups of external assignments by id, test record and class, and rubric lists with or
 * without one user's scores, beside the inherited common operations.
 */
package com.tallezo.velrenor.persistence.service.externalassignment;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ExternalAssignmentDTO;
import com.tallezo.velrenor.pm.dto.misc.IdNameScoreScoreDTO;

import java.util.List;

/**
 * External assignments (graded outside the system).
 */
public interface IExternalAssignmentServiceProvider extends IBaseServiceProvider {
    ExternalAssignmentDTO findByID(long id) throws ServiceProviderException;

    ExternalAssignmentDTO findByTestrecordId(long testRecordId) throws ServiceProviderException;

    List<ExternalAssignmentDTO> findByClass(long classId) throws ServiceProviderException;

    /**
     * Both rubric methods return IdNameScoreScoreDTO rows rather than ExternalAssignmentDTO; the
     * second adds a userId to pick the scores.
     */
    List<IdNameScoreScoreDTO> findByClassWithRubric(long classId) throws ServiceProviderException;

    List<IdNameScoreScoreDTO> findByClassUserWithRubric(long classId, long userId) throws ServiceProviderException;
}
