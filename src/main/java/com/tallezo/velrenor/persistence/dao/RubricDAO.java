/*
 * Adds to GenericDAO rubric rows for a Long array of class ids, an in-use check, and a delete that
 * returns an int.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.misc.IdIdNameScoreDateDTO;

import java.util.List;

public interface RubricDAO extends GenericDAO {
    List<IdIdNameScoreDateDTO> findByClassList(Long[] classIds) throws DAOException;

    boolean isInUse(long id) throws DAOException;

    int deleteRubricWithRevisions(long id) throws DAOException;
}
