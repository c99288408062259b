/*
 * Service contract for rubrics: listing those of a set of classes by class id, testing whether one
 * is in use, and deleting one together with its revisions. Each operation reports failure as
 * ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.rubric;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.misc.IdIdNameScoreDateDTO;

import java.util.List;

/**
 * Rubrics for grading external assignments.
 */
public interface IRubricServiceProvider extends IBaseServiceProvider {
    List<IdIdNameScoreDateDTO> findByClassList(Long[] classIds) throws ServiceProviderException;

    boolean isInUse(long id) throws ServiceProviderException;

    void deleteRubricWithRevisions(long id) throws ServiceProviderException;
}
