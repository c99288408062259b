/*
 * Declares lookups of assignment-class records by their id or by class, and a per-class count with
 * latest date returned together as one CountDateDTO.
 */
package com.tallezo.velrenor.persistence.service.assignmentclass;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentClassDTO;
import com.tallezo.velrenor.pm.dto.misc.CountDateDTO;

import java.util.List;

/**
 * The assignments offered in classes.
 */
public interface IAssignmentClassServiceProvider extends IBaseServiceProvider {
    AssignmentClassDTO findByID(long id) throws ServiceProviderException;

    /**
     * The only method here that takes a boxed Long.
     */
    List<AssignmentClassDTO> findByClassId(Long classId) throws ServiceProviderException;

    CountDateDTO countAndMaxDateByClassId(long classId) throws ServiceProviderException;
}
