/*
 * Service layer for user-role-in-class records, delegating storage to a UserRolesInClassesDAO and
 * turning failures into ServiceProviderException. Most methods are one-line forwards to the DAO.
 * Two methods hold real logic and call the profile service through ServiceFactory.
 * addProfilesToClass splits the given ids into existing members, whose role or dropped flag may be
 * updated, and new members, who get fresh records. removeProfilesFromClass collects the profiles'
 * uids before deleting their memberships. Only persistDTO, findProfilesInClass and the methods
 * from findProfilesInClassAndRole onward log the exception before wrapping it.
 */
package com.tallezo.velrenor.persistence.service.userrolesinclasses;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;
import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.UserRolesInClassesDAO;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.profiles.IUserSearchFilter;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.beanutils.BeanUtils;

/**
 * The constructor hands the DAO to BaseServiceProvider, while this class keeps its own typed
 * reference through the setDAO override.
 */
public class UserRolesInClassesServiceProvider extends BaseServiceProvider implements IUserRolesInClassesServiceProvider {

    /**
     * Typed reference to the DAO; it is assigned only in setDAO and used by every data-access
     * method below.
     */
    UserRolesInClassesDAO dao;


    public UserRolesInClassesServiceProvider(GenericDAO dao) {
        super(dao);
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // The cast throws ClassCastException if the GenericDAO given is not a
        // UserRolesInClassesDAO.
        this.dao = (UserRolesInClassesDAO) dao;
    }



    @Override
    public void persistDTO(UserRolesInClassesDTO uricDTO) throws ServiceProviderException {
        try {
            dao.save(uricDTO);
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }


    @Override
    public UserRolesInClassesDTO findByID(long classId, long userId) throws ServiceProviderException {
        try {
            return dao.findByID(classId, userId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<UserRolesInClassesDTO> findByRoleInClass(long classId, long roleId) throws ServiceProviderException {
        try {
            return dao.findByRoleInClass(classId, roleId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

	@Override
    public List<UserRolesInClassesDTO> findClassesForUser(long userId) throws ServiceProviderException {
        try {
            return dao.findClassesForUser(userId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
	@Override
    public List<UserRolesInClassesDTO> findClassesForUserByRole(long userId, Long[] roleId) throws ServiceProviderException {
        try {
            return dao.findClassesForUserByRole(userId, roleId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
	
	@Override
    public List<UserRolesInClassesDTO> findClassesForUserByRoleType(long userId, Integer... roletype) throws ServiceProviderException {
        try {
            return dao.findClassesForUserByRoleType(userId, roletype);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
	@Override
    public UserRolesInClassesDTO findInstructor(long classId) throws ServiceProviderException {
        try {
            return dao.findInstructor(classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

	@Override
    public UserRolesInClassesDTO findUserInClass(long classId, long userId) throws ServiceProviderException {
        try {
            return dao.findUserInClass(classId, userId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

	@Override
	public List<UserRolesInClassesDTO> findUsersInClass(long classId) throws ServiceProviderException {
		try {
			return dao.findUsersInClass(classId);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}

	@Override
    public void grantInstructorRole(long userId, long classId) throws ServiceProviderException {
        try {
            dao.grantInstructorRole(userId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

	@Override
    public void grantRole(long roleId, long userId, long classId) throws ServiceProviderException {
        try {
            dao.grantRole(roleId, userId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

	@Override
    public List<UserRolesInClassesDTO> findProfilesInClass(Long[] userids, long classId, boolean forceLoad) throws ServiceProviderException {

        // An empty id array returns a new empty list without querying the DAO; a null array throws
        // NullPointerException here, outside the try, so it is not wrapped.
        if (userids.length == 0) {
            return new ArrayList<UserRolesInClassesDTO>();
        }

        try {
            List<UserRolesInClassesDTO> uric_list = dao.findProfilesInClass(userids, classId);
            // The same list is returned either way; forceLoad only adds getter calls whose results
            // are discarded.
            if (forceLoad) {
                for (UserRolesInClassesDTO uric_dto : uric_list) {
                    // this will force the loading of these items.
                    uric_dto.getUserDTO();
                    uric_dto.getClassDTO();
                    uric_dto.getRolePrivilegesDTO();
                    uric_dto.isDropped();
                }
                return uric_list;
            }
            return uric_list;
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

	@Override
    public void removeProfileFromClasses(UserDTO profile) throws ServiceProviderException {
        // A null profile, or a null id if getId returns a wrapper type, throws an unwrapped
        // NullPointerException before the DAO is reached.
        removeProfileFromClasses(Long.valueOf(profile.getId()));
	}
    
    
    @Override
    public void removeProfileFromClasses(Long id) throws ServiceProviderException {
        try {
            // The catch below takes any Exception, so runtime errors from the DAO are also wrapped
            // as ServiceProviderException.
            dao.removeProfileFromClasses(id);
        } catch (Exception e) {
            throw new ServiceProviderException(e);
        }
	}

    @Override
    public void removeProfilesFromClasses(Long[] ids) throws ServiceProviderException {
        try {
            dao.removeProfilesFromClasses(ids);
        } catch (Exception e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void removeProfileFromClass(Long userId, Long classId) throws ServiceProviderException {
		try {
            dao.removeProfileFromClass(userId, classId);
        } catch (Exception e) {
            throw new ServiceProviderException(e);
        }
	}
    
	@Override
    public Map<String, String> removeProfilesFromClass(Long[] userids, Long classId) throws ServiceProviderException {
        Map<String, String> profilesRemovedFromClass = new HashMap<String, String>();
		try {
			// The uid lookup runs before the delete; if it fails, nothing is removed and the error
			// is wrapped.
			List<String> deletedUids = ServiceFactory.profileService().findUidsByIdsInClass(userids, classId);
            dao.removeProfilesFromClass(userids, classId);
            // Each uid is stored as both key and value, so the map works as a set of removed uids.
            for (String uid : deletedUids) {
	            profilesRemovedFromClass.put(uid, uid);
            }
		}catch (Exception e) {
            throw new ServiceProviderException(e);
        }
		return profilesRemovedFromClass;
	}


	@Override
    public void addProfilesToClass(Set<UserDTO> profiles, ClassDTO classDTO, long roleid, boolean updateRole) throws ServiceProviderException {
		ArrayList<Long> profileList = new ArrayList<Long>();
		// A null or empty set does nothing and does not reach the DAO.
		if (profiles != null && !profiles.isEmpty()){
			Iterator<UserDTO> profileit = profiles.iterator();
			while(profileit.hasNext()){
				UserDTO profile = profileit.next();
				profileList.add(Long.valueOf(profile.getId()));
			}
			// The list is non-empty here, so toArray fills the one-slot array or allocates one of
			// exact size, leaving no trailing null. The map of added uids from the overload is
			// discarded.
			addProfilesToClass(profileList.toArray(new Long[1]), Long.valueOf(classDTO.getCid()), roleid, updateRole);
		}
	}
    
    
    @Override
    public Map<String, String> addProfilesToClass(Long[] userids, Long classid, long roleid, boolean updateRole) throws ServiceProviderException {
    	// Delegates with a null external role.
    	return addProfilesToClass(userids, classid, roleid, null, updateRole);
    }

    @Override
    public Map<String, String> addProfilesToClass(Long[] userids, Long classid, long roleid, String external_role, boolean updateRole) throws ServiceProviderException {
        Map<String, String> profilesAddedToClass = new HashMap<String, String>();
        List<Long> userIdsToEnroll = new ArrayList<Long>();
        // The ids are copied into an ArrayList because Arrays.asList is fixed-size and entries are
        // removed from this list below.
        userIdsToEnroll.addAll(Arrays.asList(userids));
        try {
        	long roleIdToAssign = roleid;
        	//get existing user roles inside class
            List<UserRolesInClassesDTO> usersAlreadyInClass = findProfilesInClass(userids, classid, false);
            for (UserRolesInClassesDTO userAlreadyInClass : usersAlreadyInClass) {
                // Boxing to Long selects remove(Object), so the entry is removed by value rather
                // than by index.
                userIdsToEnroll.remove(Long.valueOf(userAlreadyInClass.getUserId()));
                // Example with roleid 5: a member with role 3 and updateRole true gets role 5 and
                // is saved. A member with role 5 who is not dropped is skipped. A dropped member
                // with role 5 is undropped and saved. A member with role 3, updateRole false and
                // not dropped is skipped. Existing members never appear in the returned map, and
                // their external role is left as it is.
                if (userAlreadyInClass.getRoleId() != roleIdToAssign && updateRole) {
                    userAlreadyInClass.setRoleId(roleIdToAssign);   
                } else  if (!userAlreadyInClass.isDropped()){
                	continue;
                }
                if(userAlreadyInClass.isDropped()){
                	userAlreadyInClass.setDropped(false);
                }
                dao.save(userAlreadyInClass);
            }
            //enroll new students/profiles
            for (Long userIdToEnroll : userIdsToEnroll) {
            	// The profile is fetched before the existence check; when the check fails, a plain
            	// Exception is thrown and wrapped by the catch below. Records already saved
            	// earlier in this call are not undone by this method.
            	UserDTO udto = ServiceFactory.profileService().findProfileById(userIdToEnroll);
                if (!ServiceFactory.profileService().isProfileExist(userIdToEnroll.longValue())) {
                    throw new Exception("Cannot find user in system with id: " + userIdToEnroll);
                }
                UserRolesInClassesDTO userRolesInClassesDTO = new UserRolesInClassesDTO();
                userRolesInClassesDTO.setClassId(classid);
                userRolesInClassesDTO.setUserId(userIdToEnroll);
                userRolesInClassesDTO.setRoleId(roleIdToAssign);
                userRolesInClassesDTO.setExternalRole(external_role);
                dao.save(userRolesInClassesDTO);
                // The map is keyed by the new member's uid, mapped to itself.
                profilesAddedToClass.put(udto.getUid(), udto.getUid());
            }
        } catch (Exception e) {
            throw new ServiceProviderException(e);
        }
        return profilesAddedToClass;
    }


    @Override
    public List<UserRolesInClassesDTO> findProfilesInClassAndRole(Long classid, Long[] roleid, UserActionForm example, boolean dropped, IUserSearchFilter filter) throws ServiceProviderException {
        try {

            // get the user dto out of the UserActionForm
            UserDTO entity = new UserDTO();
            // BeanUtils.copyProperties(dest, orig) copies same-named readable properties from the
            // form into a fresh UserDTO, which the DAO then uses as the example to match.
            BeanUtils.copyProperties(entity, example);

            // Because this try catches every Exception, a null filter ends as a wrapped
            // ServiceProviderException.
            boolean matchCase = filter.isMatchCase();
            DAOManagerConstants.QUERY_MODE queryMode = filter.getMatchMode();

            return dao.findProfilesInClassAndRole(classid, roleid, entity, dropped, matchCase, queryMode);
        } catch (Exception e) {
           logger.error(e);
            throw new ServiceProviderException(e);
        }
    }



    @Override
    public List<UserRolesInClassesDTO> findProfilesInClassAndRole(Long classid, Long[] roleid, String profileKeyword, boolean dropped, IUserSearchFilter filter) throws ServiceProviderException {
        // Get a LIST OF uric dtos
        try {
            // Only DAOException is caught here, so a null filter throws an unwrapped
            // NullPointerException, unlike the form-based overload.
            boolean matchCase = filter.isMatchCase();
            DAOManagerConstants.QUERY_MODE queryMode = filter.getMatchMode();

            return dao.findProfilesInClassAndRole(classid, roleid, profileKeyword, dropped, matchCase, queryMode);
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }

    }

    @Override
    public List<RolePrivilegesDTO> findRolesInClassByAuthor(long classid, UUID author) throws ServiceProviderException {
        List<RolePrivilegesDTO> roles = new ArrayList<RolePrivilegesDTO>();
        try {
            List<UserRolesInClassesDTO> urics = dao.findByAuthorInClass(classid,author);
            // One role DTO is added per membership record, in the order the DAO returns them, and
            // duplicate roles are kept.
            for(UserRolesInClassesDTO uric : urics){
                roles.add(uric.getRoleDTO());
            }
            return roles;
        } catch (Exception e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<UserRolesInClassesDTO> findByRole(long roleid) throws ServiceProviderException {
        try {
            // Unlike the earlier finders, this one logs and wraps any Exception, not only
            // DAOException.
            return dao.findByRole(roleid);
        } catch (Exception e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }
}
