/*
 * Declares the profile service for user accounts: creating, deleting and marking profiles, looking
 * them up by id, uid, login, email, student id or class and role, searching with maps of criteria,
 * and tracking session ids and logged-in users. Callers pass UserDTO objects, id arrays or
 * edit-form beans and get DTOs, ids or flags back. Every method except getEmail and getStudentID
 * declares ServiceProviderException, so those two cannot report a service failure as a checked
 * exception.
 */
package com.tallezo.velrenor.persistence.service.profiles;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;
import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roster.beans.UserAndRole;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;
import com.tallezo.velrenor.utilities.users.UserFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface IProfileServiceProvider extends IBaseServiceProvider {

	UserDTO createProfile(UserDTO user) throws ServiceProviderException;

	void createProfiles(Set<UserDTO> users) throws ServiceProviderException;

	/**
	 * Overload of createProfiles that takes edit-form beans instead of DTOs; the flag decides
	 * whether login names are created too, and the result is a list of UserAndRole entries rather
	 * than nothing.
	 */
	List<UserAndRole> createProfiles(Set<UserEditActionForm> users, boolean createLoginNames)
		throws ServiceProviderException;

	void deleteProfile(UserDTO user) throws ServiceProviderException;

	void deleteProfiles(Collection<UserDTO> users) throws ServiceProviderException;

	String findLoginFromProfile(UserDTO user) throws ServiceProviderException;

	/**
	 * Returns a list rather than one DTO, because several profiles can share the same first name,
	 * last name and email address.
	 */
	List<UserDTO> findNonUniqueProfiles(String firstName, String lastName, String emailAddress)
		throws ServiceProviderException;

	UserDTO findProfileInClass(String uid, long classId, int role) throws ServiceProviderException;

	UserDTO findProfileByEmailAddress(String emailAddress) throws ServiceProviderException;

	UserDTO findProfileById(long userId) throws ServiceProviderException;

	UserDTO findProfileByLogin(String login) throws ServiceProviderException;

	UserDTO findProfileByStudentId(String studentId) throws ServiceProviderException;

	UserDTO findProfileByUid(String uid) throws ServiceProviderException;

	List<UserDTO> findProfilesById(Long[] userIds) throws ServiceProviderException;

	List<String> findUidsByIdsInClass(Long[] userIds, long classId) throws ServiceProviderException;

	/**
	 * Takes the user id as a String, unlike the long ids used by findProfileById and
	 * isProfileExist.
	 */
	String getEmail(String userId);

	String getStudentID(String userId);

	List<UserDTO> getUsersStartingWith(String name, Boolean pullAllStudents) throws ServiceProviderException;

	boolean isProfileDeleted(UserDTO user) throws ServiceProviderException;

	boolean isProfileExist(long userId) throws ServiceProviderException;

	boolean isProfileExist(String uid) throws ServiceProviderException;

	/**
	 * Works on an array of ids, while deleteProfile and deleteProfiles take DTOs.
	 */
	void markProfilesAsActive(Long[] userIds) throws ServiceProviderException;

	void markProfilesAsDeleted(Long[] userIds) throws ServiceProviderException;

	void notifyUserOfNewProfile(UserEditActionForm user, String message) throws ServiceProviderException;

	void updateProfile(UserDTO user) throws ServiceProviderException;

	/**
	 * Takes the same four maps as userIdSearch; this variant returns whole DTOs, while
	 * userIdSearch returns only ids.
	 */
	List<UserDTO> userSearch(Map<String, Object> criteria, Map<String, String> table, Map<String, String> orderCols,
		Map<String, String> returnCols) throws ServiceProviderException;

	List<Long> userIdSearch(Map<String, Object> criteria, Map<String, String> table, Map<String, String> orderCols,
		Map<String, String> returnCols) throws ServiceProviderException;

	List<UserDTO> getUsersByExample(UserDTO dto, boolean distinct, DAOManagerConstants.QUERY_MODE queryMode)
		throws ServiceProviderException;

	/**
	 * The overload without a UserFilter takes just the class id and the role ids.
	 */
	List<UserDTO> findActiveUsersByRole(long classId, List<Long> roleIds, UserFilter userFilter)
		throws ServiceProviderException;

	List<UserDTO> findActiveUsersByRole(long classId, List<Long> roleIds) throws ServiceProviderException;

	/**
	 * Four overloads share this name; they narrow the result by question group ids, a UserFilter
	 * and a from/to pair of Long values.
	 */
	List<UserDTO> findUsersWithGrades(long classId, List<Long> roleIds) throws ServiceProviderException;

	List<UserDTO> findUsersWithGrades(long classId, Long[] questionGroupIds, List<Long> roleIds,
		UserFilter appropriateFilter, Long dateFrom, Long dateTo) throws ServiceProviderException;

	List<UserDTO> findUsersWithGrades(long classId, Long[] questionGroupIds, List<Long> roleIds)
		throws ServiceProviderException;

	List<UserDTO> findUsersWithGrades(long classId) throws ServiceProviderException;

	List<UserDTO> findUsersWithGradesInAssignment(long classId, long assignmentId) throws ServiceProviderException;

	List<UserDTO> findUsersByRole(long classId, List<Long> roleIds) throws ServiceProviderException;

	List<UserDTO> findUsersByRole(long classId, Long roleId) throws ServiceProviderException;

	List<UserDTO> findAllInstructors() throws ServiceProviderException;

	List<UserDTO> findAllAdministrators() throws ServiceProviderException;

	List<UserDTO> findBySystemRole(long roleId) throws ServiceProviderException;

	/**
	 * The session methods read, set and clear the session id stored for a user, and isLoggedIn,
	 * getLoggedInCount and getLoggedInUsers report who is logged in.
	 */
	String getSessionIdById(long userId) throws ServiceProviderException;

	void resetSessionId(String sessionId) throws ServiceProviderException;

	void setSessionId(long userId, String sessionId) throws ServiceProviderException;

	boolean isLoggedIn(long userId) throws ServiceProviderException;

	int getLoggedInCount() throws ServiceProviderException;

	List<UserDTO> getLoggedInUsers() throws ServiceProviderException;

	List<UserDTO> getLoggedInUsers(long classId) throws ServiceProviderException;

	/**
	 * Looks a profile up by a UUID even though the parameter is named userId; the long-id lookups
	 * are findProfileById and isProfileExist.
	 */
	UserDTO findProfileByAuthorUid(UUID userId) throws ServiceProviderException;
	
	void setSessionClassId(long userId, long classId) throws ServiceProviderException;
}
