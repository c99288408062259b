/*
 * Declares the service for peer instances: fetch one by UUID, list them all, or save one, with
 * every failure reported as ServiceProviderException; InstanceServiceProvider implements it over
 * JDBC.
 */
package com.tallezo.velrenor.persistence.service.instance;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.InstanceDTO;

import java.util.List;
import java.util.UUID;

/**
 * The other instances this one exchanges content with.
 */
public interface IInstanceServiceProvider extends IBaseServiceProvider {
    InstanceDTO getInstance(UUID uid) throws ServiceProviderException;

    List<InstanceDTO> findInstances() throws ServiceProviderException;

    void saveInstance(InstanceDTO instance) throws ServiceProviderException;
}
