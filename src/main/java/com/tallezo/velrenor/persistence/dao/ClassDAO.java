/*
 * Declares class queries on top of GenericDAO: single classes by numeric id, UUID, name, directory
 * name or course id; lists by state, instructor, subject, parent, role or search criteria; and a
 * few writes and checks. Parameters mix primitive long with boxed Long, and every call can throw
 * DAOException.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.misc.CountDateDTO;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ClassDAO extends GenericDAO {

	public List<ClassDTO> findActive() throws DAOException;
	public List<ClassDTO> findDeleted() throws DAOException;
	public ClassDTO findByID(long cid) throws DAOException;
	public ClassDTO findByUid(UUID uid) throws DAOException;
	/**
	 * Takes a Long array of ids and returns a list, so several classes come back from one call.
	 */
	public List<ClassDTO> findByIDs(Long[] ids) throws DAOException;
	public ClassDTO findClassByName(String name) throws DAOException;
	public List<ClassDTO> findFeatured() throws DAOException;
	public List<ClassDTO> findSelfRegister(String query) throws DAOException;
	public ClassDTO findByDirName(String dirName) throws DAOException;
	/**
	 * Criteria arrive as maps from String keys: exact maps to Object values, while anywhere, start
	 * and end map to Strings; instructor ids come separately as a List<Long>.
	 */
	public List<ClassDTO> classSearch(Map<String, Object> exact, Map<String, String> anywhere, Map<String, String> start, Map<String, String> end, List<Long> exactInstructorIds) throws DAOException;
	/**
	 * This overload keeps exact, anywhere and the instructor ids but replaces the start and end
	 * maps with a single Date and an int dateCriteria.
	 */
	public List<ClassDTO> classSearch(Map<String, Object> exact, Map<String, String> anywhere, Date dateModified, int dateCriteria, List<Long> exactInstructorIds) throws DAOException;
	public List<ClassDTO> findClassesByInstructorId(long instructorId) throws DAOException;
	public List<ClassDTO> findBySubject(UUID subjectId) throws DAOException;
	public List<ClassDTO> findAllClasses() throws DAOException;
	public List<ClassDTO> findAllAuthors() throws DAOException;
	/**
	 * The parent id is a boxed Long, so null is an argument the type allows.
	 */
	public List<ClassDTO> findChildren(Long parentClassId) throws DAOException;
	public List<ClassDTO> findRoots() throws DAOException;
	public List<ClassDTO> loadActive() throws DAOException;
	public List<ClassDTO> loadAll() throws DAOException;
	public ClassDTO findActiveByName(String name) throws DAOException;
	/**
	 * Returns a count and a date together in one CountDateDTO, like
	 * AssignmentClassDAO.countAndMaxDateByClassId, but takes no class argument.
	 */
	public CountDateDTO countAndMaxDate() throws DAOException;
	public boolean hasChildren(long cid) throws DAOException;
	public void saveUid(long id, UUID uid) throws DAOException;
	public ClassDTO findActiveByCourseId(String courseId) throws DAOException;
	public ClassDTO findAllByCourseId(String courseId) throws DAOException;
	public List<ClassDTO> findActiveByInstructorId(long userId, long isAdmin) throws DAOException;
	public ClassDTO findByIdAndInstructorId(long cid, long userId, long isAdmin) throws DAOException;
	/**
	 * Two overloads: the second adds a boolean isAnonymous to the same user id.
	 */
	public List<ClassDTO> findActiveWithoutRole(long userId) throws DAOException;
	public List<ClassDTO> findActiveWithoutRole(long userId, boolean isAnonymous) throws DAOException;
	public List<ClassDTO> findByDefaultRole(long role) throws DAOException;
	public List<ClassDTO> findByAnonymousAccess() throws DAOException;
}
