/*
 * Declares the assignment queries the service layer offers: single lookups by id or uid, lists by
 * question, question group or class, and uid-to-id resolution within a class.
 */
package com.tallezo.velrenor.persistence.service.assignment;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Assignments: lookups by id, uid, question, question group and class.
 */
public interface IAssignmentServiceProvider extends IBaseServiceProvider {
    AssignmentDTO findById(long id) throws ServiceProviderException;

    AssignmentDTO findByUid(UUID uid) throws ServiceProviderException;

    List<AssignmentDTO> findByQuestionId(long questionId) throws ServiceProviderException;

    /**
     * The group id is a boxed Long, so the signature accepts null, unlike the long ids elsewhere
     * in this interface.
     */
    List<AssignmentDTO> getAssignmentsInGroup(Long groupId) throws ServiceProviderException;

    Collection<AssignmentDTO> getTopAssignments(long classId) throws ServiceProviderException;

    List<AssignmentDTO> getActiveAssignmentsForUserinClass(long userId, long classId) throws ServiceProviderException;

    List<AssignmentDTO> getCompletedAssignmentsForUserinClass(long userId, long classId) throws ServiceProviderException;

    /**
     * Takes the assignment itself; the implementation in this document reads only its uid.
     */
    long getAssignmentIdByUidInClass(AssignmentDTO assignment, long classId) throws ServiceProviderException;

    long getAssignmentIdByUidOrClonedFromInClass(AssignmentDTO assignment, long classId) throws ServiceProviderException;
}
