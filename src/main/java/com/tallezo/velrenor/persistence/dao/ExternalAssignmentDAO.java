/*
 * Declares the queries for external assignments: one by its id or by a test record id, a list by
 * class id, and IdNameScoreScoreDTO rows by class, or by class and user, with rubric.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.ExternalAssignmentDTO;
import com.tallezo.velrenor.pm.dto.misc.IdNameScoreScoreDTO;

import java.util.List;

public interface ExternalAssignmentDAO extends GenericDAO {
    ExternalAssignmentDTO findByID(long id) throws DAOException;

    ExternalAssignmentDTO findByTestrecordId(long testRecordId) throws DAOException;

    List<ExternalAssignmentDTO> findByClass(long classId) throws DAOException;

    List<IdNameScoreScoreDTO> findByClassWithRubric(long classId) throws DAOException;

    List<IdNameScoreScoreDTO> findByClassUserWithRubric(long classId, long userId) throws DAOException;
}
