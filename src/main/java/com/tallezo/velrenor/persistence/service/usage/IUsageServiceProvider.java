package com.tallezo.velrenor.persistence.service.usage;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;

import java.util.Date;

/**
 * The usage log: counts of activity at each logging time.
 */
public interface IUsageServiceProvider extends IBaseServiceProvider {
    void newEntry() throws ServiceProviderException;

    void newEntry(Date last, Date current, boolean restart) throws ServiceProviderException;
}
