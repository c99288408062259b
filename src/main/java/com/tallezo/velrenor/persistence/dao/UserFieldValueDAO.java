/*
 * Adds to GenericDAO listing one user's field values and deleting them by user id, with the delete
 * returning an int.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.UserFieldValueDTO;

import java.util.List;

public interface UserFieldValueDAO extends GenericDAO {
    List<UserFieldValueDTO> getUserFieldValues(long userId) throws DAOException;

    int deleteByUserId(long userId) throws DAOException;
}
