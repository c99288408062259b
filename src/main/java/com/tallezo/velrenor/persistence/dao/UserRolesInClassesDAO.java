package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;
import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;

import java.util.List;
import java.util.UUID;

/**
 * DAO interface for database operations on user roles in class objects.
 */
public interface UserRolesInClassesDAO extends GenericDAO
{
	/**
	 * Interface methods are implicitly public, so leaving out the modifier here changes nothing.
	 */
	List<UserRolesInClassesDTO> findClassesForUser(long userId) throws DAOException;
	
	/**
	 * Arguments are user id first, then class id.
	 */
	public UserRolesInClassesDTO findUserInClass(long userid, long classId) throws DAOException;
	
	/**
	 * @param userId
	 * @param classId
	 */
	public void grantInstructorRole(long userId, long classId) throws DAOException;
	
	/**
	 * @param roleId
	 * @param classId
	 * @return a list of all user-role-class entries with the given user role id and class id
	 * @throws DAOException
	 */
	public List<UserRolesInClassesDTO> findByRoleInClass(long roleId, long classId ) throws DAOException;
	
	/**
	 * @param classId
	 * @return a list of all users in the given class
	 * @throws DAOException
	 */
	public List<UserRolesInClassesDTO> findUsersInClass(long classId) throws DAOException;
	
	/**
	 * Returns a list of all user-role-classes objects for the given user that match
	 * the given role types
	 * @param userId
	 * @param roleType
	 * @return a list of user-role-class relationships for the given user
	 * @throws DAOException
	 */
	public List<UserRolesInClassesDTO> findClassesForUserByRoleType(long userId, Integer ... roleType ) throws DAOException;

	/**
	 * Returns a list of all user-role-class relationships for the given user in any of the
	 * given user role types
	 * @param userId
	 * @param roleTypes
	 * @return a list of user-role-class relationships for the given user
	 * @throws DAOException
	 */
	public List<UserRolesInClassesDTO> findClassesForUserByRole(long userId, Long[] roleTypes ) throws DAOException;

	/**
	 * Grant User a Role as a certain class
	 * 
	 * @throws DAOException
	 */
	void grantRole(long userId, long roleId, long classId) throws DAOException;
	
	/**
	 * @param classId
	 * @return the Instructor for the given class. Null if none assigned.
	 * @throws DAOException
	 */
	public UserRolesInClassesDTO findInstructor(long classId) throws DAOException;

	/**
	 * Arguments are class id first, then user id, the reverse of findUserInClass. Swapping them
	 * still compiles.
	 */
	public UserRolesInClassesDTO findByID(long classId,long userID) throws DAOException;

	/**
	 * Takes an array of user ids followed by a single class id.
	 */
	public List<UserRolesInClassesDTO> findProfilesInClass(Long []userID, long classId) throws DAOException;

	/**
	 * The class id is a boxed Long here, while the finders take a primitive long.
	 */
	public void removeProfilesFromClass(Long []userID, Long classId) throws DAOException;
	
	public void removeProfileFromClass(Long userID, Long classId) throws DAOException;
	
	/**
	 * Takes no class id, so the profile is removed from every class.
	 */
	public void removeProfileFromClasses(Long userID) throws DAOException;
	
	/**
	 * Array form of removeProfileFromClasses: every listed profile is removed from every class.
	 */
	public void removeProfilesFromClasses(Long [] userID) throws DAOException;

	/**
	 * Searches by matching against a UserDTO.
	 */
	public List<UserRolesInClassesDTO> findProfilesInClassAndRole(Long classId, Long []roles, UserDTO user, boolean excludeZeros, boolean restrictToClass, DAOManagerConstants.QUERY_MODE queryMode) throws DAOException;
	
	/**
	 * Same search as the overload above, keyed by last name instead of a UserDTO.
	 */
	public List<UserRolesInClassesDTO> findProfilesInClassAndRole(Long classId, Long []roles, String lastName, boolean excludeZeros, boolean restrictToClass, DAOManagerConstants.QUERY_MODE queryMode) throws DAOException;
	
	/**
	 * Returns information about user in a class identified by given author's uid.
	 * 
	 * @param authorUid author's uid.
	 * @param classId class id.
	 * @return list of UserRolesInClassesDTO.
	 * @throws DAOException
	 */
	public List<UserRolesInClassesDTO> findByAuthorInClass(long classId, UUID authorUid) throws DAOException;
	
	/**
	 * Find users by specified Role id.
	 * 
	 * @param roleId role id.
	 * @return list of UserRolesInClassesDTO.
	 * @throws DAOException
	 */
	public List<UserRolesInClassesDTO> findByRole(long roleId) throws DAOException;
}
