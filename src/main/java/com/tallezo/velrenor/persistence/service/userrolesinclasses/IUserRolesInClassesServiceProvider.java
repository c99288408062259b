package com.tallezo.velrenor.persistence.service.userrolesinclasses;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.profiles.IUserSearchFilter;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface IUserRolesInClassesServiceProvider {

	/**
     * Persists the given UserRolesInClassesDTO.
     *
     * @param uricDTO
     * @throws ServiceProviderException
     */
    void persistDTO(UserRolesInClassesDTO uricDTO) throws ServiceProviderException;
 
    /**
     * Adds the profiles to the class and associates them with the role
     * in the database.
     *
     * @param userids
     * @param classid
     * @param roleid
     * @param updateRole If true, update the role of profiles already in the class when it is different.
     * @return map of the uids of the profiles newly added to the class
     * @throws ServiceProviderException
     */
    Map<String, String> addProfilesToClass(Long[] userids, Long classid, long roleid, boolean updateRole)
            throws ServiceProviderException;


    /**
     * Adds the profiles to the class and associates them with the role
     * in the database.
     *
     * @param userids
     * @param classid
     * @param roleid
     * @param external_role
     * @param updateRole If true, update the role of profiles already in the class when it is different.
     * @return map of the uids of the profiles newly added to the class
     * @throws ServiceProviderException
     */
    Map<String, String> addProfilesToClass(Long[] userids, Long classid, long roleid, String external_role, boolean updateRole)
            throws ServiceProviderException;

    /**
     * Adds the profiles to the class and associates them with the role
     * in the database.
     *
     * @param users - the set of users
     * @param classDTO - The ClassDTO of the class
     * @param roleid - The Role
     * @param updateRole If true, update the role of profiles already in the class when it is different.
     * @throws ServiceProviderException
     */
    void addProfilesToClass(Set<UserDTO> users, ClassDTO classDTO, long roleid, boolean updateRole)
            throws ServiceProviderException;



    /**
     * Returns the UserRolesInClassesDTO for the given classId
     * and userId
     *
     * @param classId
     * @param userId
     * @return
     * @throws ServiceProviderException
     */
    UserRolesInClassesDTO findByID(long classId, long userId) throws ServiceProviderException;
    
    /**
     * Return a list of UserRolesInClassesDTO that all have the given classId and roleId
     *
     * @param classId
     * @param roleId
     * @return
     * @throws ServiceProviderException
     */
    List<UserRolesInClassesDTO> findByRoleInClass(long classId, long roleId) throws ServiceProviderException;


    /**
     * Returns all the classes that the user is in.
     * @param userId
     * @return {@link java.util.List} of {@link UserRolesInClassesDTO}
     */
    List<UserRolesInClassesDTO> findClassesForUser(long userId) throws ServiceProviderException;

    /**
     * Returns all the classes that the user is in with one of the given roles.
     * @param userId
     * @return {@link java.util.List} of {@link UserRolesInClassesDTO}
     */
    List<UserRolesInClassesDTO> findClassesForUserByRole(long userId, Long[] roleId) throws ServiceProviderException;

    /**
     * Returns all the classes that the user is in with one of the given role types.
     *
     * @param userId
     * @return {@link java.util.List} of {@link UserRolesInClassesDTO}
     */
    List<UserRolesInClassesDTO> findClassesForUserByRoleType(long userId, Integer... roleType) throws ServiceProviderException;

    /**
     * Returns the instructor for a class.
     *
     * @param classId
     * @return
     * @throws ServiceProviderException
     */
    UserRolesInClassesDTO findInstructor(long classId) throws ServiceProviderException;

    /**
     * Returns the UserRolesInClassesDTO for the user IF they are in the class
     *
     * @param classId
     * @param authorId
     * @return
     * @throws ServiceProviderException
     */
    UserRolesInClassesDTO findUserInClass(long classId, long authorId) throws ServiceProviderException;

 	/**
	 * Returns the user list for the class specified by the classId
	 *
	 * @param classId
	 * @return
	 * @throws ServiceProviderException
	 */
	List<UserRolesInClassesDTO> findUsersInClass(long classId) throws ServiceProviderException;
    
    /**
     * Grants an Author the instructor role to this class.
     *
     * @param authorId
     * @param classId
     */
    void grantInstructorRole(long authorId, long classId) throws ServiceProviderException;

    /**
     * Grants an Author the given role in this class.
     *
     * @param roleId
     * @param authorId
     * @param classId
     */
    void grantRole(long roleId, long authorId, long classId) throws ServiceProviderException;

    /**
     * Returns the list of UserRolesInClasses for the specified user ids in the specified class
     *
     * @return {@link List} of {@link UserRolesInClassesDTO}
     * @throws ServiceProviderException
     */
    List<UserRolesInClassesDTO> findProfilesInClass(Long[] userids, long classid, boolean forceLoad) throws ServiceProviderException;

    /**
     * Remove a DTO Profile From classes
     * @param profile
     * @throws ServiceProviderException
     */
    void removeProfileFromClasses(UserDTO profile) throws ServiceProviderException;


    /**
     * Remove the profile specified by id from all classes
     * @param id
     * @throws ServiceProviderException
     */
    void removeProfileFromClasses(Long id) throws ServiceProviderException;

    /**
     * Remove the profiles specified by the list of ids from all classes
     * @param ids
     * @throws ServiceProviderException
     */
    void removeProfilesFromClasses(Long[] ids) throws ServiceProviderException;

    /**
     * Remove the profile specified by userId from the class specified by classId
     * @param userId
     * @param classId
     * @throws ServiceProviderException
     */
    void removeProfileFromClass(Long userId, Long classId) throws ServiceProviderException;

    /**
     * Removes the profiles specified by the user ids from the class.
     *
     * @param userids
     * @param classid
     * @return map of the uids of the removed profiles
     * @throws com.tallezo.velrenor.persistence.service.exception.ServiceProviderException
     *
     */
    Map<String, String> removeProfilesFromClass(Long[] userids, Long classid) throws ServiceProviderException;

    /**
     * Returns a list of profiles that are described by both the filter, the example user and the specified roles.
     *
     * @param classid
     * @param roleid
     * @param example
     * @param dropped
     * @param filter
     * @return
     * @throws ServiceProviderException
     */
    List<UserRolesInClassesDTO> findProfilesInClassAndRole(Long classid, Long[] roleid, UserActionForm example, boolean dropped, IUserSearchFilter filter)
            throws ServiceProviderException;

    
    /**
     * Returns a list of profiles that are described by both the filter, the keyword and the specified roles.
     *
     * @param classid
     * @param roleid
     * @param keyword keyword being searched
     * @param dropped
     * @param filter
     * @return
     * @throws ServiceProviderException
     */
    List<UserRolesInClassesDTO> findProfilesInClassAndRole(Long classid, Long[] roleid, String keyword, boolean dropped, IUserSearchFilter filter) throws ServiceProviderException;


    /**
     * Finds a list of roles within a class for which the author has those roles
     * @param classId id of the class to be found within
     * @param id Author requested
     * @return list of matching privileges
     */
    List<RolePrivilegesDTO> findRolesInClassByAuthor(long classId, UUID id) throws ServiceProviderException;

    /**
     * Get a list of entities by Role Id
     *
     * @param roleid
     * @return List of UserRolesInClassesDTO
     * @throws ServiceProviderException
     */
    List<UserRolesInClassesDTO> findByRole(long roleid) throws ServiceProviderException;

}
