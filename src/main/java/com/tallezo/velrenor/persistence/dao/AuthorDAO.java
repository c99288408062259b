/*
 * Adds to GenericDAO fetching one author by UUID and listing authors, both as AuthorDTO values.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.AuthorDTO;

import java.util.List;
import java.util.UUID;

public interface AuthorDAO extends GenericDAO {

	public AuthorDTO getAuthor(UUID uid) throws DAOException;

	public List<AuthorDTO> findAuthors() throws DAOException;
}
