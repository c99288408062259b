/*
 * Declares lookups of one external test record, by its id or by assignment, class and user ids,
 * and a delete by user id.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.ExternalTestRecordDTO;

public interface ExternalTestRecordDAO extends GenericDAO {
    ExternalTestRecordDTO findByID(long id) throws DAOException;

    ExternalTestRecordDTO getRecordByUserAssignment(long assignmentId, long classId, long userId) throws DAOException;

    int deleteByUserId(long userId) throws DAOException;
}
