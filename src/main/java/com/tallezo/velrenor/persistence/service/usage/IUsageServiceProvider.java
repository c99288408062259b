/*
 * Service contract for the usage log: adding an entry, either with explicit interval bounds and a
 * restart flag or with no arguments, and reading the entries, the peak count and the oldest entry
 * for a date range.
 */
package com.tallezo.velrenor.persistence.service.usage;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;

import com.tallezo.velrenor.pm.dto.UsageDTO;

import java.util.Date;
import java.util.List;

/**
 * The usage log: counts of activity at each logging time.
 */
public interface IUsageServiceProvider extends IBaseServiceProvider {
    void newEntry() throws ServiceProviderException;

    void newEntry(Date last, Date current, boolean restart) throws ServiceProviderException;

    List<UsageDTO> findByDateRange(Date start, Date end, boolean includeZeroValues) throws ServiceProviderException;

    int findMaxCountByDateRange(Date start, Date end) throws ServiceProviderException;

    UsageDTO findOldestEntry() throws ServiceProviderException;
}
