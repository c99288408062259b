/*
 * Service contract for schools: fetching one by UUID or by name, and saving one. Each operation
 * reports failure as ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.school;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.SchoolDTO;

import java.util.UUID;

/**
 * Schools that content is attributed to.
 */
public interface ISchoolServiceProvider extends IBaseServiceProvider {
    SchoolDTO getSchool(UUID uid) throws ServiceProviderException;

    SchoolDTO getSchoolByName(String name) throws ServiceProviderException;

    void saveSchool(SchoolDTO school) throws ServiceProviderException;
}
