/*
 * Extends GenericDAO with one query: the list of hint penalties for an answer sheet item id.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.HintPenaltyDTO;

import java.util.List;

public interface HintPenaltyDAO extends GenericDAO {
    List<HintPenaltyDTO> findByAnswerSheetItemId(long answerSheetItemId) throws DAOException;
}
