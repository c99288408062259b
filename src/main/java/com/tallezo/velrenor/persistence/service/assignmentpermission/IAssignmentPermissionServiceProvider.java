/*
 * Declares lookups and removal of students' assignment permission records, scoped by user, class
 * and assignment, on top of the inherited common operations.
 */
package com.tallezo.velrenor.persistence.service.assignmentpermission;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.StudentAssignmentPermissionsDTO;

import java.util.List;

/**
 * What students are allowed to do on assignments.
 */
public interface IAssignmentPermissionServiceProvider extends IBaseServiceProvider {
    StudentAssignmentPermissionsDTO findByStudentAndAssignment(long userId, long assignmentId, long classId) throws ServiceProviderException;

    /**
     * Takes the assignment ids as a Long array, so one call covers several assignments of the
     * class.
     */
    List<StudentAssignmentPermissionsDTO> findAssignmentsWithPermissionForUser(long userId, long classId, Long[] assignmentIds) throws ServiceProviderException;

    void deleteByUserId(long userId) throws ServiceProviderException;
}
