/*
 * Declares the service calls for one user's profile field values: reading all of them and deleting
 * all of them by user id, each failing with ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.userfield;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.UserFieldValueDTO;

import java.util.List;

/**
 * The values users have in the extra profile fields.
 */
public interface IUserFieldValueServiceProvider extends IBaseServiceProvider {
    List<UserFieldValueDTO> getUserFieldValues(long userId) throws ServiceProviderException;

    /**
     * Deletes by user id, not by single field.
     */
    void deleteByUserId(long userId) throws ServiceProviderException;
}
