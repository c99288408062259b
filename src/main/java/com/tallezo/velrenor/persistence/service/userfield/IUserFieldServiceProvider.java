/*
 * Service contract with a single call that lists the configured user field definitions and reports
 * failure as ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.userfield;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.UserFieldDTO;

import java.util.List;

/**
 * The extra profile fields of this installation.
 */
public interface IUserFieldServiceProvider extends IBaseServiceProvider {
    List<UserFieldDTO> getUserFields() throws ServiceProviderException;
}
