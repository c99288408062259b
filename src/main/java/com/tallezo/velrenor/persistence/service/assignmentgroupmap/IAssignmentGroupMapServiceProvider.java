/*
 * Declares the service that links assignments to question groups, on top of the inherited common
 * save, delete and lookup operations; failures reach callers as ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.assignmentgroupmap;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.AssignmentGroupMapDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;

import java.util.List;
import java.util.UUID;

/**
 * Files assignments under question groups (the assignment repository).
 */
public interface IAssignmentGroupMapServiceProvider extends IBaseServiceProvider {
    /**
     * Takes whole DTOs rather than ids, so callers pass the loaded assignment and group.
     */
    void addAssignmentToGroup(AssignmentDTO assignment, QuestionGroupDTO group, UUID createdBy) throws ServiceProviderException;

    List<AssignmentGroupMapDTO> getRecordsByAssignments(List<Long> assignmentIds) throws ServiceProviderException;
}
