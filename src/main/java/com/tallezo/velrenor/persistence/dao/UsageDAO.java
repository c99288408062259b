/*
 * Adds to GenericDAO usage lookups by id, date, date range and newest or oldest entry, and counts
 * over a start and end date. An includeZeroValues flag is passed to the listing lookups, and
 * findAll(boolean) overloads the inherited no-argument findAll.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.UsageDTO;

import java.util.Date;
import java.util.List;

public interface UsageDAO extends GenericDAO {

	public List<UsageDTO> findAll(boolean includeZeroValues) throws DAOException;

	public UsageDTO findById(Long id) throws DAOException;

	public UsageDTO findByDate(Date date, boolean includeZeroValues) throws DAOException;

	public List<UsageDTO> findByDateRange(Date start, Date end, boolean includeZeroValues) throws DAOException;

	public UsageDTO findNewestEntry() throws DAOException;

	public UsageDTO findOldestEntry() throws DAOException;

	public int countFinishedAssignments(Date start, Date end) throws DAOException;

	public int countStartedAssignments(Date start, Date end) throws DAOException;

	public int findMaxCountByDateRange(Date start, Date end) throws DAOException;

	public int countLogins(Date start, Date end) throws DAOException;
}
