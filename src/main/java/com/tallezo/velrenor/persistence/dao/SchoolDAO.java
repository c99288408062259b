/*
 * Adds to GenericDAO fetching one school by its UUID or by its name.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.SchoolDTO;

import java.util.UUID;

public interface SchoolDAO extends GenericDAO {
    SchoolDTO getSchool(UUID uid) throws DAOException;

    SchoolDTO getSchoolByName(String name) throws DAOException;
}
