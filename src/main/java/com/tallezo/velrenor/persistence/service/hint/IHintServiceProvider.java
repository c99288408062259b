/*
 * Declares the hint service: a lookup of hints by question id, besides the inherited common
 * operations.
 */
package com.tallezo.velrenor.persistence.service.hint;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.HintDTO;

import java.util.List;

/**
 * Hints of questions.
 */
public interface IHintServiceProvider extends IBaseServiceProvider {
    /**
     * Keyed by the question's numeric id.
     */
    List<HintDTO> findByQuestionId(long questionId) throws ServiceProviderException;
}
