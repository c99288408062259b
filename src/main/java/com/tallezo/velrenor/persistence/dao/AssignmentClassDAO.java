/*
 * Adds to GenericDAO lookups of assignment-class rows by their own id or by a class id, and one
 * CountDateDTO summary for a class.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.AssignmentClassDTO;
import com.tallezo.velrenor.pm.dto.misc.CountDateDTO;

import java.util.List;

public interface AssignmentClassDAO extends GenericDAO {
    AssignmentClassDTO findByID(long id) throws DAOException;

    List<AssignmentClassDTO> findByClassId(Long classId) throws DAOException;

    CountDateDTO countAndMaxDateByClassId(long classId) throws DAOException;
}
