/*
 * Adds to GenericDAO a list of subject names for one subject UUID.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.SubjectNameDTO;

import java.util.List;
import java.util.UUID;

public interface SubjectNameDAO extends GenericDAO {
    List<SubjectNameDTO> findBySubjectUid(UUID subjectUid) throws DAOException;
}
