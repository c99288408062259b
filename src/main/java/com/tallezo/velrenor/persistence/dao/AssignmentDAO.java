/*
 * Adds to GenericDAO assignment lookups by numeric id, UUID, question, group and class, including
 * lists of a user's active and completed assignments within one class.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;

import java.util.List;
import java.util.UUID;

public interface AssignmentDAO extends GenericDAO {
    AssignmentDTO findById(long id) throws DAOException;

    AssignmentDTO findByUid(UUID uid) throws DAOException;

    List<AssignmentDTO> findByQuestionId(long questionId) throws DAOException;

    List<AssignmentDTO> getAssignmentsInGroup(Long groupId) throws DAOException;

    List<AssignmentDTO> getTopAssignments(long classId) throws DAOException;

    List<AssignmentDTO> getActiveAssignmentsForUserinClass(long userId, long classId) throws DAOException;

    List<AssignmentDTO> getCompletedAssignmentsForUserinClass(long userId, long classId) throws DAOException;

    /**
     * These two id lookups return a primitive long, never null, so a missing match has to show up
     * as some return value or as a DAOException.
     */
    long getAssignmentIdByUidInClass(UUID uid, long classId) throws DAOException;

    long getAssignmentIdByUidOrClonedFromInClass(UUID uid, long classId) throws DAOException;
}
