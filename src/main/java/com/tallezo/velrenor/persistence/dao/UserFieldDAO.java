/*
 * Adds to GenericDAO a no-argument list of user fields.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.UserFieldDTO;

import java.util.List;

public interface UserFieldDAO extends GenericDAO {
    List<UserFieldDTO> getUserFields() throws DAOException;
}
