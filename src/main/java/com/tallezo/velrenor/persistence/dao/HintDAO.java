/*
 * Extends GenericDAO with one query: the list of hints for a question id.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.HintDTO;

import java.util.List;

public interface HintDAO extends GenericDAO {
    List<HintDTO> findByQuestionId(long questionId) throws DAOException;
}
