package com.tallezo.velrenor.persistence.service.usage;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.UsageDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.UsageDAOJdbc;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.UsageDTO;

import java.util.Date;
import java.util.List;

/**
 * Implements IUsageServiceProvider over UsageDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class UsageServiceProvider extends BaseServiceProvider implements IUsageServiceProvider {

    UsageDAO dao;

    public UsageServiceProvider() {
        super(new UsageDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (UsageDAO) dao;
    }

    /**
     * Logs a usage entry for the time since the newest entry, up to now.
     */
    @Override
    public void newEntry() throws ServiceProviderException {
        try {
            UsageDTO newest = dao.findNewestEntry();
            newEntry(newest == null ? null : newest.getLogTime(), new Date(), false);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Logs the users logged in and the activity between last and current (none when last is
     * null): assignments started and finished, and logins; restart marks the first entry after a
     * start.
     */
    @Override
    public void newEntry(Date last, Date current, boolean restart) throws ServiceProviderException {
        try {
            UsageDTO entry = new UsageDTO();
            entry.setLogTime(current);
            entry.setCount(ServiceFactory.profileService().getLoggedInCount());
            entry.setStartedAssignments(dao.countStartedAssignments(last, current));
            entry.setFinishedAssignments(dao.countFinishedAssignments(last, current));
            entry.setLogins(dao.countLogins(last, current));
            entry.setRestart(restart);
            dao.save(entry);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /** The entries logged from start to end, both included, oldest first. */
    @Override
    public List<UsageDTO> findByDateRange(Date start, Date end, boolean includeZeroValues) throws ServiceProviderException {
        try {
            return dao.findByDateRange(start, end, includeZeroValues);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /** The most users logged in at once from start, included, to end, excluded. */
    @Override
    public int findMaxCountByDateRange(Date start, Date end) throws ServiceProviderException {
        try {
            return dao.findMaxCountByDateRange(start, end);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public UsageDTO findOldestEntry() throws ServiceProviderException {
        try {
            return dao.findOldestEntry();
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
