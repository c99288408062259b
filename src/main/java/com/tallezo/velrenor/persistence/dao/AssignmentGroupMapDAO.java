/*
 * Adds to GenericDAO linking one assignment to one group with a creator UUID, and reading the link
 * records for a list of assignment ids.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.AssignmentGroupMapDTO;

import java.util.List;
import java.util.UUID;

public interface AssignmentGroupMapDAO extends GenericDAO {
    void addAssignmentToGroup(long assignmentId, long groupId, UUID createdBy) throws DAOException;

    List<AssignmentGroupMapDTO> getRecordsByAssignments(List<Long> assignmentIds) throws DAOException;
}
