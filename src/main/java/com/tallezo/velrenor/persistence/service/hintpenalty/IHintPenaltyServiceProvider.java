/*
 * Declares the lookup of hint penalties: given an answer sheet item id, it returns a list of
 * HintPenaltyDTO, reporting any failure as ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.hintpenalty;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.HintPenaltyDTO;

import java.util.List;

/**
 * Penalties for the hints students viewed.
 */
public interface IHintPenaltyServiceProvider extends IBaseServiceProvider {
    List<HintPenaltyDTO> findByAnswerSheetItemId(long answerSheetItemId) throws ServiceProviderException;
}
