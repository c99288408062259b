package com.tallezo.velrenor.persistence.service.profiles;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.dao.manager.DAOManagerConstants;
import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.ldap.TaLdapManager;
import com.tallezo.velrenor.mail.mailsender.IMailSender;
import com.tallezo.velrenor.mail.mailsender.MailSenderFactory;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.UserDAO;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roleprivileges.IRolePrivilegesServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.beans.UserAndRole;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserFieldDTO;
import com.tallezo.velrenor.pm.dto.UserFieldValueDTO;
import com.tallezo.velrenor.session.auth.AbstractAuth;
import com.tallezo.velrenor.session.auth.SecurityService;
import com.tallezo.velrenor.session.auth.SecurityServiceFactory;
import com.tallezo.velrenor.session.auth.utilities.password.IPasswordUtils;
import com.tallezo.velrenor.session.auth.utilities.password.PasswordUtilsFactory;
import com.tallezo.velrenor.useradmin.Constants;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;
import com.tallezo.velrenor.utilities.users.UserFilter;
import com.tallezo.velrenor.utilities.velocity.IVelocityServiceProvider;
import com.tallezo.velrenor.utilities.velocity.VelocityServiceProviderFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Business logic service provider for User Profile object access. It provides a collection of business logic functions
 * that are first and foremost targeted for consumption by the web presentation tier of the VelreNor application.
 * 
 *         All profile persistence goes through a single user DAO. Each Profile
 *         (User) related persistence mechanism is applicable to both the
 *         Instructor and Student TA profiles.
 *         */
public class VelreNorProfileServiceProvider extends BaseServiceProvider implements IProfileServiceProvider {

	protected static Log logger = LogFactory.getLog(VelreNorProfileServiceProvider.class);

	/**
	 * All lookups in this class go through this typed reference, which setDAO assigns.
	 */
	UserDAO dao;
	
    /** Default password to store in database for ldap users. This value is not used, but cannot be null. */
    public static final String DEFAULT_DB_PASSWORD_FOR_LDAP_USERS = "from-directory";

	/**
	 * Preferred login field name used to find or create a user profile record.
	 */
	private String loginField= null;

	/**
     * Creates the service provider for the given user DAO.
	 */
	public VelreNorProfileServiceProvider(GenericDAO dao) {
		super(dao);
	}

	
	protected GenericDAO dao() {
		return dao;
	}
	
	
	protected void setDAO(GenericDAO dao) {
		// Any GenericDAO given here must be a UserDAO, or the cast throws ClassCastException.
		this.dao = (UserDAO)dao;
	}

	/**
	 * Synchronizes the profile with the security service, applies default
	 * properties, encrypts the password and saves the profile together with
	 * its extended field values in one transaction.
	 */
	public UserDTO createProfile(UserDTO userDTO)
			throws ServiceProviderException {

		// When called from either createProfiles method, this begin and commit run inside the
		// caller's open transaction.
		ServiceFactory.beginTransaction();

		try {
			//sync with hidden/available security service
            SecurityService securityServiceProvider = SecurityServiceFactory.service();
            // The synchronize call must run before the defaults below.
            // assignDefaultProfileProperties then overwrites disabled, deleted, challenge and
            // response whatever the security service set, but keeps a validated value it supplied.
            securityServiceProvider.synchronize(userDTO);
			
			//apply defaults for non-user editable properties
			assignDefaultProfileProperties(userDTO);

			//password is not supplied from LDAP users, but field is not null in database
			if (TaLdapManager.isEnabled() && 		(userDTO.getUserPassword() == null 	//is Ldap and...
					|| userDTO.getUserPassword().isEmpty()))//no password supplied 
			{		
				//add default password 
				userDTO.setUserPassword(DEFAULT_DB_PASSWORD_FOR_LDAP_USERS);	
			}

			//encrypt password
			encryptProfilePassword(userDTO);

			//save profile
			dao.save(userDTO);
			
			
			//save any extended data
			Collection<UserFieldValueDTO> values = userDTO.getUserFieldValues();
			// An empty collection is skipped, the same as null.
			if(values != null && values.size() > 0){           
                ServiceFactory.userFieldValueService().save(values);
            }
			ServiceFactory.commitTransaction();
			return userDTO;
		} catch (Exception e) {
			ServiceFactory.rollbackTransaction();
			logger.error( e);
			throw new ServiceProviderException(e);
		}
	}

	/** @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#createProfiles(java.util.Set) */
	public void createProfiles(Set<UserDTO> profiles) throws ServiceProviderException {
		ServiceFactory.beginTransaction();
		try {
			// A null or empty set still opens and commits an empty transaction.
			if (profiles != null && profiles.size() > 0)
			{
				for (UserDTO userDTO : profiles)
				{
					// A failure here is rolled back inside createProfile and again below, and is
					// wrapped in a second ServiceProviderException.
					createProfile(userDTO);
				}
			}
			ServiceFactory.commitTransaction();
		} catch (Exception e) {
			ServiceFactory.rollbackTransaction();
			logger.error( e);
			throw new ServiceProviderException(e);
		}
	}
	
	/**
	 * Creates a profile for each form and, if requested, sends each user a
	 * notification after the transaction has been committed.
	 * @param profiles - The collection of users to create.
	 * @param notifyUser - If true the login information is sent to the user.
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#createProfiles(java.util.Set, boolean)
	 */
	public List<UserAndRole> createProfiles(Set<UserEditActionForm> profiles, boolean notifyUser) throws ServiceProviderException {
		// The URL and the user field definitions are read once, before the transaction, and reused
		// for every form and notification.
		String url = GatewayService.getServerURL().toString();
		IRolePrivilegesServiceProvider roleService = ServiceFactory.rolePrivilegesService();
		List<UserAndRole> newProfiles = new ArrayList<UserAndRole>();
		List<UserFieldDTO> allUserFields = getAllUserFields();
		ServiceFactory.beginTransaction();
		try
		{
			for(UserEditActionForm uaf: profiles)
			{
				UserDTO clone = new UserDTO();
				// The copy goes into a fresh DTO, so the form is not changed except for the id set
				// below. Properties are matched by name, and only those present on both beans are
				// copied.
				BeanUtils.copyProperties(clone, uaf);
				RolePrivilegesDTO role = roleService.findById(uaf.getSystemRoleId());
				// Extra form fields are matched to defined user fields by name. See
				// matchFieldValues for what is dropped.
				clone.setUserFieldValues(matchFieldValues(allUserFields, uaf.getExtraFields()));
				UserDTO newProfile = createProfile(clone);
				newProfiles.add(new UserAndRole(newProfile, role));
				//store the new profile id on the form so it is available when the transaction is closed.
				uaf.setId(newProfile.getId());
			}
			// All profiles are committed before any mail is sent. If a notification then fails,
			// the profiles stay created, later users get no mail, and the caller receives an
			// exception instead of the list.
			ServiceFactory.commitTransaction();
		}
		catch(Exception e)
		{
			ServiceFactory.rollbackTransaction();
			throw new ServiceProviderException(e);
		}
		try
		{
			if( notifyUser )
			{
				//do the send after transaction closes to guarantee user objects are available.
				Iterator<UserEditActionForm> iter = profiles.iterator();
				while(iter.hasNext())
				{
					UserEditActionForm uaf = iter.next();
					notifyUserOfNewProfile(uaf,url);
				}
			}
		}
		catch(Exception e)
		{
			throw new ServiceProviderException(e);
		}
		return newProfiles;
	}

	/**
	 * Builds field values for every defined user field whose name has a value in the given extra fields.
	 */
	private Collection<UserFieldValueDTO> matchFieldValues(List<UserFieldDTO> allUserFields, Map<String, String> extraFields) 
	{
		ArrayList<UserFieldValueDTO> values=  new ArrayList<UserFieldValueDTO>();
		if(extraFields != null)
		{
			for(UserFieldDTO curField : allUserFields)
			{
				if(curField != null)
				{
					String match = extraFields.get(curField.getName());
					if(match != null)
					{
						UserFieldValueDTO newValue = new UserFieldValueDTO();
						newValue.setFieldId(curField.getId());
						newValue.setValue(match);
						values.add(newValue);
					}
				}
			}
		}
		return values;
	}


	/**
	 * This method retrieves the complete list of user fields for the current configuration.
	 * @return  all the user fields that are defined in the database
	 * @throws ServiceProviderException 
	 */
	private List<UserFieldDTO> getAllUserFields() throws ServiceProviderException {
			return ServiceFactory.userFieldService().getUserFields();
	}

	/**
	 * Deletes the passed in profile together with its field values, answer sheet items and grades,
	 * test records and assignment permissions. <br/>
	 * 
	 * This method starts and commits its own transaction.
	 * 
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#deleteProfile(com.tallezo.velrenor.pm.dto.UserDTO)
	 */
	public void deleteProfile(UserDTO profile) throws ServiceProviderException {

		ServiceFactory.beginTransaction();
		try {
			// All per-user records are removed first and the user row last, inside one
			// transaction. Keep new dependent deletions ahead of delete(profile).
			ServiceFactory.userFieldValueService().deleteByUserId(profile.getId());
            ServiceFactory.answerSheetItemGradeService().deleteByUserId(profile.getId());
            ServiceFactory.answerSheetItemService().deleteByUserId(profile.getId());
            ServiceFactory.testRecordService().deleteByUserId(profile.getId());
            ServiceFactory.externalTestRecordService().deleteByUserId(profile.getId());
            ServiceFactory.assignmentPermissionService().deleteByUserId(profile.getId());
            
			delete(profile);
			if (logger.isDebugEnabled())
			      logger.debug(String.format("Deleting user with login '%s'", profile.getUid()));
			ServiceFactory.commitTransaction();
		} catch (Exception e) {
			ServiceFactory.rollbackTransaction();
			logger.error( e);
			throw new ServiceProviderException(e);
		}

	}

	/**
	 * Deletes all selected user records from the database, each one in its own transaction.
	 * 
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#deleteProfiles(Collection)
	 */
	public void deleteProfiles(Collection<UserDTO> profiles) throws ServiceProviderException 
	{
		// Each profile is deleted in its own transaction. A failure stops the loop, and profiles
		// already deleted stay deleted. A null collection throws before anything is deleted.
		for (UserDTO user : profiles) 
		{
			deleteProfile( user );
		}
	}
	
	/**
	 * This service provider method updates the profile by saving it and its
	 * field values to the database. <br/>
	 * 
	 * This method starts and commits its own transaction.
	 * 
	 * @throws ServiceProviderException
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#updateProfile(com.tallezo.velrenor.pm.dto.UserDTO)
	 */
	public void updateProfile(UserDTO profile) throws ServiceProviderException {

		ServiceFactory.beginTransaction();
		try {
			// The profile is saved as given; the password is not encrypted here, unlike
			// createProfile.
			dao.save(profile);
			// Field values are saved only when the collection is non-null; an empty collection is
			// still passed to the field value service.
			if( profile.getUserFieldValues() != null )
			{
				ServiceFactory.userFieldValueService().save(profile.getUserFieldValues());
			}
			ServiceFactory.commitTransaction();
		} catch (Exception e) {
			ServiceFactory.rollbackTransaction();
			logger.error( e);
			throw new ServiceProviderException(e);
		}
	}

	/**
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#findProfileInClass(java.lang.String, long, int)
	 */
	public UserDTO findProfileInClass(String unique, long classId, int uniqueIdentifier) throws ServiceProviderException 
	{
		try
		{
			return dao.findProfileInClass(unique, classId, uniqueIdentifier);
		}
		catch (DAOException e)
		{
			logger.error(e);
			throw new ServiceProviderException("An unexpected error has occurred while searching for a profile.", e);
		}
	}

	/**
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#findProfileByLogin(java.lang.String)
	 */
	public UserDTO findProfileByLogin(String login)
			throws ServiceProviderException {
		// Null, empty and whitespace-only logins are rejected before the security service is
		// consulted.
		if (login == null || login.trim().length() == 0) {
			final String errorMessage = getMessage(
					"ERROR_ARGUMENTS_UID", new Object[] {
							this.getClass().getName() + ".retrieveUserRecord(String uid)" });
			logger.error(errorMessage);
			throw new ServiceProviderException(errorMessage);
		}

		try {
            SecurityService securityServiceProvider = SecurityServiceFactory.service();

            //find user based on id field specified in securityService
            String loginField = securityServiceProvider.lookupLoginPropertyName();
            // The configured login property name is matched case-insensitively against the
            // LoginField constants. Each one selects a different lookup column.
            if( loginField.equalsIgnoreCase(AbstractAuth.LoginField.UID.toString()) ) {
                return findProfileByUid(login);
            }
            else if( loginField.equalsIgnoreCase(AbstractAuth.LoginField.EMAIL.toString())) {
                return findProfileByEmailAddress(login);
            }
            else if( loginField.equalsIgnoreCase(AbstractAuth.LoginField.STUDENT_ID.toString())) {
                return findProfileByStudentId(login);
            }
            else {
                // This exception is caught by the handler below and wrapped again, so callers see
                // it as the cause.
                final String errorMessage = getMessage("ERROR_MISSING_LOGIN_FIELD_MAPPING", new Object[] { });
                            logger.error(errorMessage);
                            throw new ServiceProviderException(errorMessage);
                        }
		} catch (Exception e) {
			e.printStackTrace();
			logger.error( e);
			throw new ServiceProviderException(e);
		}
	}

	/** @see IProfileServiceProvider#findProfileByStudentId(String studentId)*/
	public UserDTO findProfileByStudentId(String studentId) throws ServiceProviderException  {
		try
		{
			return dao.findByStudentId(studentId);
		}
		catch (DAOException e)
		{
			logger.error(e);
			throw new ServiceProviderException("An unexpected error has occurred while searching for a profile.", e);
		}
	}

	/**
	 * Retrieves User profile DTO object form database for any given user Id.
	 * 
	 * @param id
	 *            The given primary key identity value to search for inside
	 *            database.
	 */
	public UserDTO findProfileById(long id) throws ServiceProviderException {
		try
		{
			return dao.findByID(id);
		}
		catch (DAOException e)
		{
			logger.error(e);
			throw new ServiceProviderException("An unexpected error has occurred while searching for a profile.", e);
		}
	}

	
	/**
	 * Finds a list of user DTO object from database for a given Ids.
	 * 
	 * @param ids the user ids; an empty list is returned when null or empty
	 */
	public List<UserDTO> findProfilesById(Long[] ids) throws ServiceProviderException {
		// A null or empty array returns a new empty list without calling the DAO.
		if(ids == null || ids.length == 0)
		{
			return new ArrayList<UserDTO>();
		}
		else
		{
			try
			{
				return dao.findByIds(ids);
			}
			catch (DAOException e)
			{
				logger.error(e);
				throw new ServiceProviderException(e);
			}
		}
	}
	/**
	 * Retrieves an existing User profile row record form database for a given
	 * e-mail address.
	 * 
	 * @param emailAddress
	 *            The given e-mail value to search for inside database.
	 * 
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#findProfileByEmailAddress(java.lang.String)
	 */
	public UserDTO findProfileByEmailAddress(String emailAddress) throws ServiceProviderException {
		try
		{
			return dao.findByEmail(emailAddress);
		}
		catch (DAOException e)
		{
			logger.error(e);
			throw new ServiceProviderException("An unexpected error has occurred while searching for a profile.", e);
		}
	}

	/**
	 * Retrieves an existing User profile row record form database for a given
	 * uid, honouring the security service's login case sensitivity.
	 * 
	 * @param uid
	 *            The given uid value to search for inside database.
	 * 
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#findProfileByUid(java.lang.String)
	 */
	public UserDTO findProfileByUid(String uid) throws ServiceProviderException {

		try {
    		SecurityService securityServiceProvider = SecurityServiceFactory.service();
            // Whether the uid match ignores case is decided by the security service on every call.
            return dao.findByUid(uid, securityServiceProvider.isLoginCaseSensitive() );
		} catch (Exception e) {
			logger.error(e);
			throw new ServiceProviderException(
					"An unexpected error has occurred while searching for a profile.",
					e);
		}
	}

	/**
	 * Extracts the login attribute value via reflection, using the login
	 * property name supplied by the security service.
	 * 
	 * @param profile
	 *            A Bean reference of one of VelreNor's profile Object(s)
	 *            representing an entry in the user table.
	 * @return A String representation of the login-able ID for the given
	 *         profile.
	 * 
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#findLoginFromProfile(com.tallezo.velrenor.pm.dto.UserDTO)
	 */
	public String findLoginFromProfile(UserDTO profile)
			throws ServiceProviderException {
		validateEntity(profile,  this.getClass().getName()
		+ ".findLoginFromProfile(Object profile)");
		try {
			SecurityService securityServiceProvider = SecurityServiceFactory.service();
			
			String propertyName = securityServiceProvider.lookupLoginPropertyName();
			// The property name comes from the security service and is checked against the bean
			// first. The exception thrown here is caught below and rewrapped with a generic
			// message.
			if (!PropertyUtils.isReadable(profile, propertyName)) {
				final String errorMessage = getMessage(
						"ERROR_PROPERTY_UID_NOT_EXIST_IN_BEAN", new Object[] {
								propertyName,
								profile.getClass().getName(),
								this.getClass().getName()
								+ ".findLoginFromProfile(Object profile)" });
				logger.error( errorMessage);
				throw new ServiceProviderException(
						"An unexpected error has occurred while looking up the profile property name used as a unique identifier. Please review the service provider log for more details.");
			}

			Object property = PropertyUtils.getProperty(profile,
					propertyName);
			// A readable property whose value is null throws here. The catch below turns that into
			// a ServiceProviderException.
			return property.toString();
		} catch (Exception e) {
			throw new ServiceProviderException(
					"An unexpected error has occurred while looking up the profile property name used as a unique identifier. Please review the service provider log for more details.",
					e);
		}
	}

	/**
	 * Marks all selected user profiles as deleted.
	 * 
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#markProfilesAsDeleted(java.lang.Long[])
	 */
	public void markProfilesAsDeleted(Long[] profiles)
			throws ServiceProviderException {

		updateProfilesDeletedProperty(profiles, true);
	}

	/**
	 * Marks all selected user profiles as active.
	 * 
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#markProfilesAsActive(java.lang.Long[])
	 */
	public void markProfilesAsActive(Long[] profiles)
			throws ServiceProviderException {
		updateProfilesDeletedProperty(profiles, false);
	}

	/**
	 * Queries the user table for profiles that share the given uid, student
	 * id or e-mail address.
	 * 
	 * @param uid - the uid to check for uniqueness.
	 * @param studentID - the student id to check for uniqueness.
	 * @param email - the e-mail address to check for uniqueness.
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#findNonUniqueProfiles(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public List<UserDTO> findNonUniqueProfiles(String uid,
			String studentID, String email) throws ServiceProviderException {
		try
		{
			return dao.findNonUniqueProfiles(uid, studentID, email);
		}
		catch (DAOException e)
		{
			throw new ServiceProviderException(e);
		}
	}

	/**
     * Verifies that a profile exists for the current VelreNor configuration. The
     * check is performed using the login field specified in the
     * SystemConfiguration.
     */
    public boolean isProfileExist( String login ) throws ServiceProviderException
    {
    	try {
    		// The login field comes from the system configuration key, or "uid" when that key is
    		// unset, not from the security service used by findProfileByLogin.
    		return dao.isProfileExist(VelreNorSystemConfiguration.getProperty("AuthenticationBean-LoginField", "uid") , login);
    	}
    	catch (DAOException e)
    	{
    		logger.debug(e);
    		throw new ServiceProviderException(e);
    	}
    }
    
	/**
	 * This function is responsible for checking whether the profile is marked
	 * as deleted in its persistence state.
	 * 
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#isProfileDeleted(com.tallezo.velrenor.pm.dto.UserDTO)
	 */
	public boolean isProfileDeleted(UserDTO profile)
			throws ServiceProviderException {
		validateEntity(profile,  this.getClass().getName()
		+ ".isProfileDeleted(Object object)");
		// Compares the stored short against the DELETE ordinal, so any other value, including
		// ACTIVE, reads as not deleted. A profile whose deleted value is null throws on unboxing.
		return profile.getDeleted().shortValue() == Constants.USER_SEARCH_DELETED_FILTER.DELETE.ordinal();
	}

	/**
	 * Throws a critical argument error when the given entity is null.
	 * 
	 * @throws ServiceProviderException
	 */
	protected void validateEntity(UserDTO entity,
			String qualifiedName) throws ServiceProviderException {
		// Only null is rejected; the error is raised as CRITICAL with the ERROR_ARGUMENTS code.
		if (entity == null) {
			final String errorMessage = getMessage(
					"ERROR_ARGUMENTS",
					new Object[] { qualifiedName });
			logger.error( errorMessage);
			throw new ServiceProviderException(
					errorMessage,
					ServiceProviderException.EXCEPTION_TYPE.CRITICAL,
					ServiceProviderException.EXCEPTION_CODE.ERROR_ARGUMENTS);
		}
	}

	/**
	 * Helper routine that modifies the given deletion status property of the
	 * Profile objects.
	 */
	private void updateProfilesDeletedProperty(Long[] profiles,
			boolean deletedFlag) throws ServiceProviderException {
		// The flag is stored as the ordinal of a USER_SEARCH_DELETED_FILTER constant, so
		// reordering that enum's constants changes what existing rows mean. The same ordinals are
		// compared in isProfileDeleted.
		Long deleted = deletedFlag ? (long) Constants.USER_SEARCH_DELETED_FILTER.DELETE.ordinal() : (long) Constants.USER_SEARCH_DELETED_FILTER.ACTIVE.ordinal();
		try
		{
			dao.updateDeletedByIds(profiles, deleted);
		}
		catch (DAOException e)
		{
			throw new ServiceProviderException(e);
		}
	}
	
	protected void assignDefaultProfileProperties(UserDTO userDTO) throws ServiceProviderException {
        /*
         * We only set default values to properties that can't be set or edited
         * by the application user.
         */
    	userDTO.setDisabled((short) 0);
    	userDTO.setDeleted((short) 0);
    	// Validated is set only when the caller left it null. It becomes true when LDAP is enabled
    	// or validation is not required. For example, with LDAP off and validation required it
    	// becomes false.
    	if (userDTO.getValidated() == null) userDTO.setValidated(TaLdapManager.isEnabled() || !VelreNorSystemConfiguration.isREQUIRE_USER_VALIDATION());
    	// Challenge and response are cleared to empty strings rather than left null.
    	userDTO.setChallenge("");
    	userDTO.setResponse("");
    	userDTO.setStudentID(userDTO.getStudentID());
    }

    protected void encryptProfilePassword( UserDTO userDTO ) throws ServiceProviderException {
        try {
            // Null or empty passwords are left unchanged.
            if (userDTO.getUserPassword() != null && userDTO.getUserPassword().length() > 0)
            {
                IPasswordUtils passwordUtils = PasswordUtilsFactory.password();
                String encryptedPassword = passwordUtils.encryptPassword(userDTO.getUserPassword());
                userDTO.setUserPassword(encryptedPassword);
            }
        } catch ( Exception e ) {
        	e.printStackTrace();
            throw new ServiceProviderException(e);
        }            
    }

	/**
	 * Sends the user a notification message about profile creation.
	 * 
	 * @param profile -
	 *            A Object profile representation for a database row entry.
	 * 
	 * @param url -
	 *            The URL string for the login page which will be displayed
	 *            later.
	 * 
	 * @throws ServiceProviderException -
	 *             wraps any failure while building or sending the message.
	 * 
	 */
	public void notifyUserOfNewProfile(UserEditActionForm profile, String url) throws ServiceProviderException {

		// The body template is rendered as text first, then again with messageFormat "text/html"
		// only when the sender accepts HTML.
		try {

			IMailSender mailSender = MailSenderFactory.sender();

			// retrieve first the TEXT version, then the HTML version if the
			// sender supports it
			IVelocityServiceProvider velocityServiceProvider = VelocityServiceProviderFactory
					.service();
			velocityServiceProvider
					.setTemplateName("ProfileCreate_Email_Body.vm");
			velocityServiceProvider.addProperty("UserActionForm", profile);
			velocityServiceProvider.addProperty("url", url);
			velocityServiceProvider.addProperty("messageFormat", "text");
			mailSender.setTextMessage(velocityServiceProvider.applyTemplate());

			if (!mailSender.isTextOnly()) {
				velocityServiceProvider.addProperty("messageFormat",
						"text/html");
				mailSender.setHtmlMessage(velocityServiceProvider
						.applyTemplate());
			}

			// The subject template is rendered with the properties left over from the body.
			// messageFormat is "text/html" at this point whenever an HTML body was produced.
			velocityServiceProvider
					.setTemplateName("ProfileCreate_Email_Subject.vm");
			String subject = velocityServiceProvider.applyTemplate();
			mailSender.setSubject(subject);
			// The recipient is the email on the form, not on the saved profile.
			mailSender.setToAddress(profile.getEmail());
			mailSender.send();
		} catch (Exception e) {
			throw new ServiceProviderException(e);
		}
	}

	/**
	 * Builds a placeholder student id by appending the empty student id
	 * suffix to the given uid.
	 * 
	 * @param uid -
	 *            the Uid value of the newly created student profile object.
	 * 
	 * @see com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider#getStudentID(java.lang.String)
	 */
	public String getStudentID(String uid) {
		// With string concatenation a null uid gives "null" followed by the suffix. For uid
		// "jsmith" the result is "jsmith" followed by EMPTY_STUDENTID_SUFFIX.
		return uid + com.tallezo.velrenor.application.Constants.EMPTY_STUDENTID_SUFFIX;
	}

	public String getEmail(String uid) {
		// Same pattern as getStudentID, with the email suffix.
		return uid + com.tallezo.velrenor.application.Constants.EMPTY_EMAIL_SUFFIX;
	}



	public List<UserDTO> getUsersStartingWith(String startsWith, Boolean enabled) throws ServiceProviderException {
		try
		{
			return dao.getUsersStartingWith(startsWith, enabled);
		}
		catch (DAOException e)
		{
			throw new ServiceProviderException(e);
		}
	}
	
	public boolean isProfileExist(long id) throws ServiceProviderException {
		try 
		{
			return dao.isProfileExist(id);
		} 
		catch (DAOException e) 
		{
			throw new ServiceProviderException(e);
		}

	}

	public List<String> findUidsByIdsInClass(Long[] userIds, long classId) throws ServiceProviderException {
		try {
			return dao.findUidsByIdsInClass(userIds, classId);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}

	public List<UserDTO> userSearch(Map<String, Object> exact,	Map<String, String> anywhere, Map<String, String> start,
			Map<String, String> end) throws ServiceProviderException 
	{
		try
		{
			return dao.userSearch(exact, anywhere, start, end);
		}
		catch (DAOException e)
		{
			throw new ServiceProviderException(e);
		}
	}

	public List<Long> userIdSearch(Map<String, Object> exact, Map<String, String> anywhere, Map<String, String> start,
			Map<String, String> end) throws ServiceProviderException {
		try
		{
			return dao.userIdSearch(exact, anywhere, start, end);
		}
		catch (DAOException e)
		{
			throw new ServiceProviderException(e);
		}
	}

	public List<UserDTO> getUsersByExample(UserDTO user, boolean matchCase, DAOManagerConstants.QUERY_MODE queryMode) throws ServiceProviderException { 
		try
		{
			return dao.getUsersByExample(user, matchCase, queryMode);
		}
		catch (DAOException e)
		{
			throw new ServiceProviderException(e);
		}
	}
	

	public List<UserDTO> findActiveUsersByRole(long classId, List<Long> roleIds, UserFilter userFilter) throws ServiceProviderException {
		try {
			return dao.findActiveUsersByRole(classId, roleIds, userFilter);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}

	
	public List<UserDTO> findActiveUsersByRole(long classId, List<Long> roleIds) throws ServiceProviderException {
		try {
			return dao.findActiveUsersByRole(classId, roleIds);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public List<UserDTO> findUsersWithGrades(long classId, List<Long> roleIds) throws ServiceProviderException {
		try {
			return dao.findUsersWithGrades(classId, roleIds);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}


	public List<UserDTO> findUsersWithGrades(long classId, Long[] asgnIds, List<Long> roleIds,UserFilter userFilter, Long start, Long end) throws ServiceProviderException {
		try {
			return dao.findUsersWithGrades(classId, asgnIds, roleIds, userFilter, start, end);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}


	public List<UserDTO> findUsersWithGrades(long classId, Long[] asgnIds, List<Long> roleIds) throws ServiceProviderException {
		try {
			return dao.findUsersWithGrades(classId, asgnIds, roleIds);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public List<UserDTO> findUsersWithGrades(long classId) throws ServiceProviderException{
		try {
			return dao.findUsersWithGrades(classId);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public List<UserDTO> findUsersWithGradesInAssignment(long asgnId, long classId) throws ServiceProviderException {
		try {
			return dao.findUsersWithGradesInAssignment(asgnId, classId);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public List<UserDTO> findUsersByRole(long classId, List<Long> roleIds)throws ServiceProviderException {
		try {
			return dao.findUsersByRole(classId, roleIds);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public List<UserDTO> findUsersByRole(long classId, Long roleId) throws ServiceProviderException {
		try {
			return dao.findUsersByRole(classId, roleId);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public List<UserDTO> findAllInstructors() throws ServiceProviderException {
		try {
			return dao.findAllInstructors();
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public List<UserDTO> findAllAdministrators() throws ServiceProviderException {
		try {
			return dao.findAllAdministrators();
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public List<UserDTO> findBySystemRole(long roleid) throws ServiceProviderException {
		try {
			return dao.findBySystemRole(roleid);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public String getSessionIdById(long id) throws ServiceProviderException {
		try {
			return dao.getSessionIdById(id);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public void resetSessionId(String id) throws ServiceProviderException {
		try {
			dao.resetSessionId(id);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public void setSessionId(long userId, String sessionId) throws ServiceProviderException {
		try {
			dao.setSessionId(userId, sessionId);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	/**
	 * Logged-in status is answered by the DAO's isActive check.
	 */
	public boolean isLoggedIn(long id) throws ServiceProviderException {
		try {
			return dao.isActive(id);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	/**
	 * Reported by the DAO's active count.
	 */
	public int getLoggedInCount() throws ServiceProviderException {
		try {
			return dao.getActiveCount();
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public List<UserDTO> getLoggedInUsers() throws ServiceProviderException {
		try {
			return dao.getLoggedInUsers();
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public List<UserDTO> getLoggedInUsers(long classId) throws ServiceProviderException {
		try {
			return dao.getLoggedInUsers(classId);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public UserDTO findProfileByAuthorUid(UUID authorUid) throws ServiceProviderException {
		try {
			return dao.getSessionIdByAuthorUid(authorUid);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	}



	public void setSessionClassId(long userId, long classId) throws ServiceProviderException {
		try {
	        dao.setSessionClassId(userId, classId);
		} catch (DAOException e) {
			throw new ServiceProviderException(e);
		}
	        
	}
}
