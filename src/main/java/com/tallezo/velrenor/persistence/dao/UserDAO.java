package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;
import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.utilities.users.UserFilter;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * DAO interface for database operations on User objects.
 */
public interface UserDAO extends GenericDAO
{
	/**
	 * Validates the users login information. The password
	 * argument will have been encrypted by the calling layer.
	 * @param userId the user id of the user to validate
	 * @param password the password for the user to validate
	 * @return a valid UserDTO object in the event of success, otherwise null
	 */
	public UserDTO validateLogin(long userId, String password) throws DAOException;
	
	/**
	 * Finds the profile associated with the given student id.
	 * @param studentId the identifier for the student associated with the profile
	 * @return the UserDTO instance representing the given student
	 */
	public UserDTO findByStudentId(String studentId) throws DAOException;
	
	/**
	 * @param email the unique e-mail address for this profile
	 * @return the valid UserDTO corresponding to the given email
	 */
	public UserDTO findByEmail(String email) throws DAOException;		
	
	/**
	 * @param id user ID
	 * @return the profile corresponding to the given id
	 */
	public UserDTO findByID(long id) throws DAOException;		
	
	/**
	 * @param uid user UID
	 * @return the profile corresponding to the given uid
	 */
	public UserDTO findByUid(String uid) throws DAOException;
	
	/**
	 * @param uid user UID
	 * @param activeOnly true if only active users should be returned
	 * @return the profile corresponding to the given uid
	 */
	public UserDTO findByUid(String uid, boolean activeOnly) throws DAOException;
	
	/**
	 * Searches for student profiles by their first and last names.
	 * @param firstName the first name to use in the search
	 * @param lastName the last name to use in the search
	 * @return a List of all matching student profiles
	 */
	public List<UserDTO> findByName(String firstName, String lastName) throws DAOException;
	
	/**
	 * Searches for a user profile in a class by user ID and role.
	 * @param userID user ID string for user profile search.
	 * @param classID Class id for user profile search.
	 * @param role Role id for user profile search.
	 * @return UserDTO object.    
	 */
	public UserDTO findProfileInClass(String userID, long classID, int role) throws DAOException;
	
	/**
	 * @param startChars a String representing that start of usernames to match
	 * @param returnDeleted whether to return only deleted users, only non-deleted
	 * users or any
	 * @return a List of UserDTO matching the given search criteria
	 */
	public List<UserDTO> getUsersStartingWith(String startChars, Boolean returnDeleted)  throws DAOException;
	
	/**
	 * @param example the UserDTO on which to do a hibernate by-example search
	 * @param excludeZeroes whether to use SQL "exclude zeros" with the search
	 * @param queryMode whether this is an exact match or approximate query
	 * @return a list of the users matching the given criteria
	 */
	public List<UserDTO> getUsersByExample(UserDTO example, boolean excludeZeroes, DAOManagerConstants.QUERY_MODE queryMode)  throws DAOException;

	/**
	 * Does a search of the persistence database for users who match the specified criteria.
	 * @param parameterMap a Map to be used in the creation of the prepared statement
	 * @param operators a Map space for all tables 
	 * @param quizgroupMap a quizGroup Map 
	 * @param orderByMap a Map to be used to generate an OrderBy clause 
	 * @return a Hibernate List of UserDTO objects that match the specified criteria
	 */
	public List<UserDTO> userSearch(Map<String,Object>parameterMap, Map<String,String>operators, Map<String,String>quizgroupMap, Map<String,String>orderByMap) throws DAOException;
	
	/**
	 * Retrieves all deleted users.
	 * @return List of UserDTO objects representing users that have been deleted
	 */
	public List<UserDTO> findDeleted() throws DAOException;
	
	/**
	 * Retrieves all users that have not been deleted.
	 * @return List of UserDTO objects representing all users
	 */
	public List<UserDTO> findActive() throws DAOException;

	/**
	 * @param classId
	 * @return
	 * @throws DAOException
	 */
	public List<UserDTO> findAllUsers(long classId) throws DAOException;
	
	/**
	 * @param classId
	 * @param userRoleId
	 * @return a list of all users in the given class that are in the given role.
	 * @throws DAOException
	 */
	public List<UserDTO> findUsersByRole(long classId, Long userRoleId) throws DAOException;

	/**
	 * @param classId
	 * @param userRoleIds
	 * @return a list of all users in the given class that are in any of the given roles.
	 * @throws DAOException
	 */
	public List<UserDTO> findUsersByRole(long classId, List<Long> userRoleIds) throws DAOException;
	
	/**
	 * Returns a list of all users in the given class that are in any of the given
	 * roles. Users who have a role in the input role list are returned from this 
	 * method only if they do not have a role not in the input list.
	 * 
	 * i.e. a user who is a student and TA would not be returned from a request
	 * with only a role of student in a list.
	 * 
	 * @param classId
	 * @param userRoleIds
	 * @return a list of active users in the given class that are in any of the given roles.
	 * @throws DAOException
	 */
	public List<UserDTO> findActiveUsersByRole(long classId, List<Long> userRoleIds) throws DAOException;
	
	/**
	 * Overload of findActiveUsersByRole that adds a UserFilter. The class id and role list are the
	 * same as in the documented overload above, where a user holding any role outside the list is
	 * left out.
	 */
	public List<UserDTO> findActiveUsersByRole(long classId, List<Long> userRoleIds, UserFilter filter) throws DAOException;
	
	/**
	 * @param classId
	 * @param assignmentId
	 * @return
	 * @throws DAOException
	 */
	public List<UserDTO> getUsersWhoAttemptedAssignment(long classId, long assignmentId) throws DAOException;
	
	/**
	 * @param classId
	 * @return
	 * @throws DAOException
	 */
	public List<UserDTO> findUsersWithGrades(long classId) throws DAOException;
	
	/**
	 * @param classId
	 * @param roleIds
	 * @return a list of all users with grades in the given class with any of the given roles.
	 * 			if roleIds == null, then return users, regardless of role, who have grades
	 * @throws DAOException
	 */
	public List<UserDTO> findUsersWithGrades(long classId, List<Long> roleIds) throws DAOException;
	
	/**
	 * @param classId
	 * @param userIds list of userids to include in the results if they have grades in the class. if null
	 * 			ingored.
	 * @param roleIds
	 * @return a list of all users with grades in the given class with any of the given roles.
	 * 			if roleIds == null, then return users, regardless of role, who have grades
	 * @throws DAOException
	 */
	public List<UserDTO> findUsersWithGrades(long classId, Long[] userIds, List<Long> roleIds) throws DAOException;
	
	/**
	 * Extends the three-argument findUsersWithGrades with a UserFilter and the from and limit
	 * bounds. All of these are object types, so null can be passed for any of them.
	 */
	public List<UserDTO> findUsersWithGrades(long classId, Long[] userIds, List<Long> roleIds, UserFilter filter, Long from, Long limit) throws DAOException;	
	
	/**
	 * @param assignmentId
	 * @param classId
	 * @return
	 * @throws DAOException
	 */
	public List<UserDTO> findUsersWithGradesInAssignment(long assignmentId, long classId) throws DAOException;
	
	/**
	 * @param ids
	 * @return
	 * @throws DAOException
	 */
	public List<UserDTO> findByIds(Long ids[]) throws DAOException;

	/**
	 * @param ids
	 * @param deletedVal
	 * @return
	 * @throws DAOException
	 */
	public int updateDeletedByIds(Long ids[], Long deletedVal) throws DAOException;
	
	/**
	 * Finds profiles that are similar to the given data.
	 * @param firstname
	 * @param lastname
	 * @param email
	 * @return
	 * @throws DAOException
	 */
	public List<UserDTO> findNonUniqueProfiles(String firstname, String lastname, String email) throws DAOException;
	
	/**
	 * Find a user with a given name/value pair.
	 * @param field
	 * @param value
	 * @return
	 * @throws DAOException
	 */
	public UserDTO findByLoginField(String field, String value) throws DAOException;
	
	/**
	 * Determines whether user with specified name/value pair exists.
	 * @param field
	 * @param value
	 * @return
	 * @throws DAOException
	 */
	public boolean isProfileExist(String field, String value) throws DAOException;
	
	/**
	 * Determines whether user with specified id exists.
	 * 
	 * @param id user's id.
	 * @return existence of specified user.
	 * @throws DAOException
	 */
	public boolean isProfileExist(long id) throws DAOException;	
	
	/**
	 * Returns list of User Uid's.
	 * 
	 * @param userIds ids of the users.
	 * @param classId class id.
	 * @return Uid list.
	 * @throws DAOException
	 */	
	public List<String> findUidsByIdsInClass(Long[] userIds, long classId) throws DAOException;
	
    /**
     * Does a search of the persistence database for users who match the specified criteria.
     * @param parameterMap a Map to be used in the creation of the prepared statement
     * @param operators a Map space for all tables
     * @param quizGroupMap a quizGroup Map
     * @param orderByMap a Map to be used to generate an OrderBy clause
     * @return a List of ids of the users that match the specified criteria
     */
    public List<Long> userIdSearch(Map<String, Object> parameterMap, Map<String, String> operators, Map<String, String> quizGroupMap, Map<String, String> orderByMap) throws DAOException;

    /**
     * Takes no class id, unlike the class-scoped finders in this interface.
     */
    public List<UserDTO> findAllInstructors() throws DAOException;
    
    /**
     * Takes no class id, unlike the class-scoped finders in this interface.
     */
    public List<UserDTO> findAllAdministrators() throws DAOException;
    
    /**
     * The role id is a primitive long, so a role must always be supplied.
     */
    public List<UserDTO> findBySystemRole(long roleId) throws DAOException;

    /**
     * Returns a session id of given user.
     * @param userId
     *      User id.
     * @return session id.
     * @throws DAOException
     */
    public String getSessionIdById(long userId) throws DAOException;

    /**
     * Removes a session id from any users who have this session
     * id currently active.
     * @param sessionId
     *      session id to remove.
     * @throws DAOException
     */
    public void resetSessionId(String sessionId) throws DAOException;

    /**
     * Sets session id to given user.
     * @param userId user id
     * @param sessionId
     *      session id to set.
     * @throws DAOException
     */
    public void setSessionId(long userId, String sessionId) throws DAOException;

    /**
     * Determines if specified user is active.
     * @param userId user id
     * @return true, if active, otherwise false.
     * @throws DAOException
     */
    public boolean isActive(long userId) throws DAOException;
    
	/**
	 * @return - number of logged in users
	 * @throws DAOException 
	 */
	public int getActiveCount() throws DAOException;
	
	/**
	 * @return List<UserDTO> of all the logged in users (no classId, just anywhere)
	 * @throws DAOException
	 */
	public List<UserDTO> getLoggedInUsers() throws DAOException;
	
	/**
	 * @param classId
	 * @return List<UserDTO> of all users logged into a specific class
	 * @throws DAOException
	 */
	public List<UserDTO> getLoggedInUsers(long classId) throws DAOException; 
	
	/**
     * Finds the DTO with SessionId and ClassId(if applicable) for the given authorUid.
     * @param authorUid The given Author Uid.
     * @return The UserDTO for the given authorUid.
     * @throws DAOException.
     */
	public UserDTO getSessionIdByAuthorUid(UUID authorUid) throws DAOException;
	
    /**
     * Sets class id to given session.
     * @param sessionId The session id for new class id.
     * @param classId
     *      class id.
     * @throws DAOException
     */
	public void setSessionClassId(long classId, long sessionId) throws DAOException;

}
