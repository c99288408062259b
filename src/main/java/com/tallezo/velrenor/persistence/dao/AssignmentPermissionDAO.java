/*
 * Adds to GenericDAO student permission lookups scoped to a class, for one assignment or for a
 * Long array of assignment ids, and a delete of a user's permissions that returns an int.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.StudentAssignmentPermissionsDTO;

import java.util.List;

public interface AssignmentPermissionDAO extends GenericDAO {
    StudentAssignmentPermissionsDTO findByStudentAndAssignment(long userId, long assignmentId, long classId) throws DAOException;

    List<StudentAssignmentPermissionsDTO> findAssignmentsWithPermissionForUser(long userId, long classId, Long[] assignmentIds) throws DAOException;

    int deleteByUserId(long userId) throws DAOException;
}
