/*
 * Adds to GenericDAO one lookup of an assignment question group by its UUID.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.AssignmentQuestionGroupDTO;

import java.util.UUID;

public interface AssignmentQuestionGroupDAO extends GenericDAO {
    AssignmentQuestionGroupDTO findByUid(UUID uid) throws DAOException;
}
