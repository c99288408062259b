/*
 * Reads an uploaded CSV roster and turns each row into a user profile form, then applies the
 * results to the profile store. The whole path runs on one instance in this order: setRosterFile
 * opens the stream and parser, validateHeader reads the header row into lineReader, and validate
 * sorts each row into the bean's invalid, create or update lists. After that, save, delete or
 * unregister act on those lists, and register enrolls the profiles that save returns into a class,
 * one call per role. Per-row parsing and checks are left to subclasses through createProfile,
 * updateProfile, deleteProfile and getAllUserFields.
 */
package com.tallezo.velrenor.persistence.service.roster;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.ldap.TaLdapManager;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.persistence.service.roleprivileges.IRolePrivilegesServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.beans.UserAndRole;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.persistence.service.roster.utils.LineReader;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.IUserRolesInClassesServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserFieldDTO;
import com.tallezo.velrenor.pm.dto.UserFieldValueDTO;
import com.tallezo.velrenor.session.auth.utilities.password.IPasswordUtils;
import com.tallezo.velrenor.session.auth.utilities.password.PasswordUtilsFactory;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;
import org.apache.commons.csv.CSVUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.upload.FormFile;

public abstract class AbstractVelreNorRosterServiceProvider implements
		IRosterServiceProvider {

	/**
	 * Default attribute name for authentication; it is not read anywhere in this class.
	 */
	protected static final String DEFAULT_AUTHENTICATION_PROPERTY_FIELD = "uid";
	
	/**
	 * Shared by all instances and subclasses; timing summaries are only built when info logging is
	 * on.
	 */
	protected static Log logger = LogFactory.getLog(AbstractVelreNorRosterServiceProvider.class);
	
	protected IProfileServiceProvider profileServiceProvider;
	protected IUserRolesInClassesServiceProvider userRolesInClassesService;
	
	/**
	 * Generates random passwords in generatePassword when no directory is enabled.
	 */
	protected IPasswordUtils passwordUtils;
	/**
	 * Length handed to passwordUtils.generate for each generated password.
	 */
	protected int defaultPasswordLength = 5;
	protected int minimumFieldLength = -1;
	protected boolean generateUniqueIds = true;
	protected boolean generatePasswords = true;
	/**
	 * When true, save also returns profiles it did not update, so that register can still enroll
	 * them in a class.
	 */
	protected boolean lookupNonUpdatedProfiles = false;
	
	/**
	 * Applied to the parser in validateHeader, not when the parser is built, so setStrategy must
	 * be called before validateHeader to take effect.
	 */
	protected CSVStrategy strategy = CSVStrategy.DEFAULT_STRATEGY;
	
	/**
	 * Created by setRosterFile; validateHeader and validate both pull rows from it in sequence, so
	 * the header row is consumed before the data rows.
	 */
	protected CSVParser parser;
	
	/**
	 * Kept only so that closeRosterStream can close it when a new file is set or validation ends.
	 */
	private InputStream rosterInputStream;
	
	/**
	 * Holds the column layout read from the header; validate relies on its column count and login
	 * index.
	 */
	protected LineReader lineReader = new LineReader();
	
	protected FormFile rosterFile;
	
	/**
	 * Maximum role this roster uploader is granted.
	 */
	protected RolePrivilegesDTO maxRole;
	
	/**
	 * When true, validRole rejects admin roles, and save may keep existing system roles.
	 */
	protected boolean registerInClass = false; 
	
	/**
	 * Cell value that means "set this field to null", both on create and on update.
	 */
	protected static final String NULL = "<Null>";
	/**
	 * Returned by parseForUpdate for an empty cell, marking a field to leave unchanged.
	 */
	protected static final String IGNORE = "IGNORE";
	protected static final String EMPTY = "";
	protected static final String GUEST_ROLE = "GUEST";
    
    /* Roster Validation Error codes. */
    protected static final String MISSING_FIELDS = "MISSING_FIELDS";
    /**
     * Error codes passed to RosterValidationBean.addInvalidProfile along with the raw line and its
     * line number.
     */
    protected static final String INVALID_LOGIN_FIELD = "INVALID_LOGIN_FIELD";
    protected static final String INVALID_ROLE_FIELD = "INVALID_ROLE_FIELD";
    protected static final String INVALID_INITIAL_FIELD = "INVALID_INITIAL_FIELD";
    protected static final String INVALID_EMAIL_FIELD = "INVALID_EMAIL_FIELD";
    protected static final String INVALID_STUDENTID_FIELD = "INVALID_STUDENTID_FIELD";
    protected static final String INVALID_PASSWORD_FIELD = "INVALID_PASSWORD_FIELD";
    protected static final String INVALID_VALIDATE_FIELD = "INVALID_VALIDATE_FIELD";
    protected static final String DUPLICATE_LOGIN_FIELD = "DUPLICATE_LOGIN_FIELD";
    protected static final String DUPLICATE_EMAIL_FIELD = "DUPLICATE_EMAIL_FIELD";
    protected static final String DUPLICATE_STUDENTID_FIELD = "DUPLICATE_STUDENTID_FIELD";
    protected static final String NON_UNIQUE_EMAIL_FIELD = "NON_UNIQUE_EMAIL_FIELD";
    protected static final String NON_UNIQUE_STUDENTID_FIELD = "NON_UNIQUE_STUDENTID_FIELD";
    protected static final String NON_UNIQUE_FIELDS = "NON_UNIQUE_FIELDS";
	protected static final String REQUIRED_FIELD_MISSING = "REQUIRED_FIELD_MISSING";
    protected static final String INSUFFICIENT_ROLE = "INSUFFICIENT_ROLE";
    protected static final String UNKOWN_LDAP_USER = "UNKOWN_LDAP_USER";

    /** Outcome of validateHeader. */
    public enum VALIDATE_HEADER_CODES { NO_ERRORS, INVALID_HEADER, MISSING_LOGIN }
    
    /**
     * Collaborators come from the factories by default; the setters below can replace them.
     */
    public AbstractVelreNorRosterServiceProvider() {
		super();
		profileServiceProvider = ServiceFactory.profileService();
		userRolesInClassesService = ServiceFactory.userRolesInClassesService();
		passwordUtils = PasswordUtilsFactory.password();
	}

	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#setMaxRole(com.tallezo.velrenor.pm.dto.RolePrivilegesDTO)
	 */
	public void setMaxRole(RolePrivilegesDTO role) {
		this.maxRole = role;
	}
	
	/**
	 * Gets the maximum role.
	 */
	public RolePrivilegesDTO getMaxRole() {
	    return maxRole;
	}
	
	public boolean isRegisterInClass() {
        return registerInClass;
    }
	
	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#setRegisterInClass(boolean)
	 */
	public void setRegisterInClass(boolean registerInClass) {
        this.registerInClass = registerInClass;
    }

	public void setProfileServiceProvider(
			IProfileServiceProvider profileServiceProvider) {
		this.profileServiceProvider = profileServiceProvider;
	}

	public void setClassesServiceProvider(
			IUserRolesInClassesServiceProvider userRolesInClassesService) {
		this.userRolesInClassesService = userRolesInClassesService;
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#setStrategy(org.apache.commons.csv.CSVStrategy)
	 */
	public void setStrategy(CSVStrategy strategy) {
		this.strategy = strategy;
	}
	
	public CSVStrategy getStrategy() {
		return strategy;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#setRosterFile(org.apache.struts.upload.FormFile)
	 */
	public void setRosterFile(FormFile file)
			throws FileNotFoundException, IOException {
		
		// Closes any stream left open by an earlier file, so that calling this twice does not leak
		// a stream.
		closeRosterStream();
		this.rosterFile = file;
		InputStream profileInputStream = file.getInputStream();
		this.rosterInputStream = profileInputStream;
		// A fresh parser is built for each file, so header and line state never carry over from an
		// earlier upload.
		this.parser = new CSVParser(profileInputStream);
	
	}

	/**
	 * A failure to close is only logged at debug level. The field is cleared either way, so a
	 * second call does nothing.
	 */
	private void closeRosterStream() {
		if (rosterInputStream != null) {
			try {
				rosterInputStream.close();
			} catch (IOException e) {
				logger.debug("Could not close roster input stream.", e);
			}
			rosterInputStream = null;
		}
	}

	/**
	 * @return Returns the passwordUtils.
	 */
	public IPasswordUtils getPasswordUtils() {
		return passwordUtils;
	}

	/**
	 * @param passwordUtils
	 *            The passwordUtils to set.
	 */
	public void setPasswordUtils(IPasswordUtils passwordUtils) {
		this.passwordUtils = passwordUtils;
	}

	/**
	 * @param defaultPasswordLength
	 *            The defaultPasswordLength to set.
	 */
	public void setDefaultPasswordLength(int defaultPasswordLength) {
		this.defaultPasswordLength = defaultPasswordLength;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#setMinimumFieldLength(int)
	 */
	public void setMinimumFieldLength(int minimumFieldLength) {
		this.minimumFieldLength = minimumFieldLength;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#isGenerateUniqueIds()
	 */
	public boolean isGenerateUniqueIds() {
		return generateUniqueIds;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#setGenerateUniqueIds(boolean)
	 */
	public void setGenerateUniqueIds(boolean generateUniqueIds) {
		this.generateUniqueIds = generateUniqueIds;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#isGeneratePasswords()
	 */
	public boolean isGeneratePasswords() {
		return generatePasswords;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#setGeneratePasswords(boolean)
	 */
	public void setGeneratePasswords(boolean generatePasswords) {
		this.generatePasswords = generatePasswords;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#generateUniqueId(java.lang.String, java.lang.Integer)
	 */
	public String generateUniqueId(String login, Integer uniqueIndex)
			throws ServiceProviderException {

		try {
			IProfileServiceProvider profileServiceProvider = ServiceFactory
					.profileService();

			// Appends the index to the login, so "jsmith" with index 3 becomes "jsmith3".
			String loginId = uniqueIndex != null ? login + uniqueIndex : login;

			if (profileServiceProvider.isProfileExist(loginId) == false) {
				return loginId;
			} else {
				// Each taken id is retried with the next index. If "jsmith" and "jsmith0" both
				// exist, the calls try "jsmith", then "jsmith0", then "jsmith1", and return the
				// first free one. The search recurses once per taken candidate.
				uniqueIndex = uniqueIndex == null ? new Integer(0)
						: (uniqueIndex = new Integer(uniqueIndex.intValue() + 1));
				return generateUniqueId(login, uniqueIndex);
			}
		} catch (Exception e) {
			// Lookup failures, including those from deeper recursive calls, reach the caller
			// wrapped in ServiceProviderException.
			throw new ServiceProviderException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#validateHeader()
	 */
	public VALIDATE_HEADER_CODES validateHeader() throws ServiceProviderException {
		// setRosterFile must have been called first.
		if (parser == null) {
			throw new ServiceProviderException(
					"CVS Parser has not been initialized with a proper input stream.");
		}
		
		parser.setStrategy(strategy);

		// Read the first line from the parser to determine the fields specified
		// in the header.
		try
		{
			// Reads the first CSV row. A null row means the file has no rows at all, which is
			// reported as an invalid header rather than thrown.
			String[] header = parser.getLine();
			
			if (header == null) {
				return VALIDATE_HEADER_CODES.INVALID_HEADER;
			}
			
			// Records the column layout that validate later uses for column counts and the login
			// index. A header with no login column stops here with MISSING_LOGIN.
			lineReader.readHeaders(header);
			if (!lineReader.hasLogin()) {
				return VALIDATE_HEADER_CODES.MISSING_LOGIN;
			}
		}
		catch (Exception e)
		{
			throw new ServiceProviderException(e);
		}
		
		return VALIDATE_HEADER_CODES.NO_ERRORS;
	}
	
	/**
	 * Validates the roster file so that user profiles are correctly identified within the file. The
	 * validation results are returned in a RosterValidationBean instance. If validation is
	 * successful then the invalid profile list is empty.
	 * 
	 * @param forDelete If true, rows for profiles that do not exist are validated for deletion
	 *                  instead of creation.
	 * @return a RosterValidationBean instance encapsulating the validation results.
	 * @throws ServiceProviderException
	 */
	public RosterValidationBean validate(final boolean forDelete) throws ServiceProviderException {
	    // Needs validateHeader to have run on the same parser, because every row is read against
	    // lineReader's columns and LOGIN_INDEX.
	    final long startTime = System.currentTimeMillis();
	    if (logger.isInfoEnabled()) {
	   		logger.info(String.format("Starting validation for roster file '%s'.", rosterFile.getFileName()));
	    }
	        
		final RosterValidationBean validationBean = new RosterValidationBean();
		
		if(parser == null) {
			throw new ServiceProviderException(
					"CVS Parser has not been initialized with a proper input stream.");
		}
		// These sets track values already seen in this file. The email and student id sets are
		// filled by the subclass methods to catch duplicates within the file.
		final Set<String> logins = new HashSet<String>();
		final Set<String> emails = new HashSet<String>();
		final Set<String> studentids = new HashSet<String>();
		
	    int lineNumber = 1;
	    String line;
		String[] rosterLine;
		
		try {
		    while ((rosterLine = parser.getLine()) != null) {
                // The raw row is rebuilt as CSV text so that invalid rows can be shown to the user
                // as they appeared.
                line = CSVUtils.printLine(rosterLine);
                lineNumber++;
                
                // A row with more or fewer cells than the header is rejected as MISSING_FIELDS
                // before any cell is read.
                if (rosterLine.length != lineReader.columns) {
                    validationBean.addInvalidProfile(MISSING_FIELDS, line, lineNumber);
                    continue;
                }
                
                // validate login
                final String login = rosterLine[lineReader.LOGIN_INDEX].trim();
                if (login.length() <= 0) {
                    validationBean.addInvalidProfile(INVALID_LOGIN_FIELD, line, lineNumber);
                    continue;
                }
                // Later rows with a login already seen in this file are rejected. The first row
                // keeps the login even if it fails validation further down, because the login is
                // added before the profile checks.
                if (logins.contains(login)) {
                    validationBean.addInvalidProfile(DUPLICATE_LOGIN_FIELD, line, lineNumber);
                    continue;
                }
                logins.add(login);
                
                boolean create = true;
                final UserEditActionForm userForm = new UserEditActionForm();
                
                // An existing profile decides the mode: no match means create (or an invalid
                // delete), a match means update.
                final UserDTO profile = profileServiceProvider.findProfileByLogin(login);
                create = profile == null;
                if (create) {
                    if (!forDelete) {
                        // create new profiles
                        if (!createProfile(rosterLine, lineNumber, userForm, 
                                validationBean, emails, studentids)) {
                            continue;
                        }
                        // The common name is built from the given name and surname, for example
                        // "Ann" and "Lee" become "Ann Lee".
                        userForm.setCn(userForm.getGivenName() + " " + userForm.getSn());
                        validationBean.addProfileToCreate(userForm);                        
                    }
                    else {
                        // a login with no profile cannot be deleted
                   		if (!deleteProfile(rosterLine, lineNumber, userForm, 
                                validationBean, emails, studentids)) {
                            continue;
                        }
                        // A row whose login has no profile cannot be deleted, so it ends up
                        // invalid even after deleteProfile accepts it.
                        validationBean.addInvalidProfile(INVALID_LOGIN_FIELD, line, lineNumber);
                    }
                } else {
    				// update existing profiles
                    BeanUtils.copyProperties(userForm, profile);
                    if (!updateProfile(rosterLine, lineNumber, userForm, 
                            validationBean, emails, studentids)) {
                        continue;
                    }
                    validationBean.addProfileToUpdate(userForm);
                }
                
                // A form still holding system role id 0 gets a fixed default id. Rows rejected
                // above skip this step through continue.
                if(userForm.getSystemRoleId() == 0) {
                	userForm.setSystemRoleId(4);
                }
		    }
			
		} catch (Exception e) {
			// Any parser or lookup failure aborts the whole validation. Rows already sorted into
			// the bean are not returned.
			throw new ServiceProviderException(e);
		} finally {
			// The stream is closed even on success, so validating the same upload again requires
			// another setRosterFile.
			closeRosterStream();
		}
		
	    if (logger.isInfoEnabled()) {
	   		final long endTime   = System.currentTimeMillis();
	   		final double diffInSeconds = (endTime - startTime) / 1000.0;
	   		// lineNumber minus one counts the data rows read, header excluded.
	   		logger.info(String.format("Validation finished. %d lines in '%s' seconds.", 
	   		        lineNumber-1, diffInSeconds));
	    }
	    
		return validationBean;
	}
	
    /**
     * @param role the role to check for validity.
     * @return true if the role is valid for this service profile
     */
	protected boolean validRole(final RolePrivilegesDTO role) {
         // Admin roles can never be granted through class registration, even when maxRole would
         // allow them. maxRole must be set before this is called.
         if (registerInClass && role.isAdminRole()) {
            return false;
        }
        return maxRole.hasSufficientPrivileges(role);
        
    }
    
    /**
     * @return true if the given email address is currently in use by another user 
     */
    protected boolean emailInUse(final String email, final String login) 
            throws ServiceProviderException {
            
        try {
            // An address owned by the same login does not count as in use, so updating a user with
            // their own current email passes.
            final UserDTO profile = profileServiceProvider.findProfileByEmailAddress(email);
            if (profile == null) {
                return false;
            }
            
            // Allow this login to keep their existing email
            return !profile.getUid().equals(login);
        }
        catch(final Exception e) {
            throw new ServiceProviderException(e);
        }
    }
    
    /**
     * @return true if the given studentID is currently in use by another user 
     */
    protected boolean studentIDInUse(final String studentID, final String login) 
            throws ServiceProviderException {
            
        try {
            // Same rule as emailInUse: a student id already held by this login is not a conflict.
            final UserDTO profile = profileServiceProvider.findProfileByStudentId(studentID);
            if (profile == null) {
                return false;
            }
            // Allow this login to keep their existing student ID
            return !profile.getUid().equals(login);
        }
        catch(final Exception e) {
            throw new ServiceProviderException(e);
        }
    }
    
    /**
     * Replaces an empty string with the ignore key, the null string with a
     * null, and a whitespace-only string with an empty string.
     */
    protected String parseForUpdate(final String value) {
        // Empty lines mean ignore this field in update mode.
        if(value.equals(EMPTY)) {
            // The IGNORE marker tells update handling to leave the stored value untouched. For
            // example "" gives IGNORE, "<Null>" gives null, "  " gives "", and " Ann " is returned
            // untrimmed.
            return IGNORE;
        // the null marker clears the field
        } else if(value.equals(NULL)) {
            return null;
        } 
        else if(value.trim().length() == 0) {
            // whitespace only becomes an empty value
            return EMPTY;
        }
        else {
            return value;
        }
    }
    
    /**
     * On create there is nothing to keep, so blanks are not special: "<Null>" gives null, and
     * anything else is trimmed, so "  " becomes "".
     */
    protected String parseForCreate(final String value) {
        if(value.equals(NULL)) {
            return null;
        } else {
            return value.trim();
        }
    }
    
    /**
     * Fills in a password in two cases: when generation is on and the form has none, or when the
     * form holds an empty string, whatever the generation setting. A non-empty password is never
     * replaced.
     */
    void generatePassword(UserEditActionForm userForm) {
        if( (isGeneratePasswords() && userForm.getUserPassword() == null) || (userForm.getUserPassword() != null && userForm.getUserPassword().length() == 0)) {
        	
        	// With the directory integration enabled, a fixed literal is stored instead of a
        	// random password of defaultPasswordLength characters.
        	final String defaultPassword = TaLdapManager.isEnabled() ? "from-directory" : passwordUtils.generate(defaultPasswordLength);
            
        	if (logger.isDebugEnabled()) {
               // the generated password itself is not written to the log
               String logMessage = MessageUtils.getMessage("INFO_VALIDATE_GENERATE_PASSWORD", new Object[] {"********", userForm.getUid()});
               logger.debug(logMessage);
        	}
            userForm.setUserPassword(defaultPassword);            
        }
    }
    
    /**
     * Removes the listed profiles from all classes and, if allowDelete is enabled, deletes them.
     * Alternatively, if disabling is requested, the profiles only get their deleted flag set.
     */
    public void delete(final RosterValidationBean rosterValidationBean) 
            throws ServiceProviderException {
 	    final long start = System.currentTimeMillis();
 	    if (logger.isInfoEnabled()) {
 	   		logger.info("Starting delete/disable of profiles.");
 	    }
        try {
            // Removal from classes only happens when class delete is allowed and delete mode is
            // chosen. Actual profile deletion additionally needs isAllowDelete.
            if (rosterValidationBean.isAllowClassDelete() && rosterValidationBean.isDelete()) {            
                for (final UserEditActionForm uaf : rosterValidationBean.getProfilesToUpdate()) {
                    
                    // find the user by login because the id form field may not be populated.
                    final UserDTO profile = profileServiceProvider.findProfileByLogin(uaf.getUid());
                    // Logins are looked up again because a profile may have disappeared since
                    // validation; missing ones are skipped quietly.
                    if (profile == null) {
                        // The user could have been deleted.
                        continue;
                    }
                    
                    // Remove the profile from classes.
                    userRolesInClassesService.removeProfileFromClasses(profile);
                    
                    // Delete the profile if requested and allowed
                    if (rosterValidationBean.isAllowDelete()) {
                        profileServiceProvider.deleteProfile(profile);
                    }
                }
                
                if (logger.isInfoEnabled()) {
                   logger.info(String.format("Deleting %d profile objects", rosterValidationBean.getProfilesToUpdate().size()));
                }                
            }             
            // Checked independently of the delete block, so if both delete and disable flags are
            // set, both passes run over the same list.
            if (rosterValidationBean.isAllowUpdate() && rosterValidationBean.isDisable()) {
                
                // Disabling the user just sets the deleted flag.
                for (final UserEditActionForm uaf : rosterValidationBean.getProfilesToUpdate()) {
                    final UserDTO profile = profileServiceProvider.findProfileByLogin(uaf.getUid());
                    if (profile == null) {
                        // The user could have been deleted.
                        continue;
                    }
                    // Only set the deleted flag.
                    profile.setDeleted((short) 1);
                    profileServiceProvider.updateProfile(profile);
                }
            
                if (logger.isInfoEnabled()) {
                   // The logged count is the list size, which includes profiles skipped as
                   // missing.
                   logger.info(String.format("Disabling %d profile objects", rosterValidationBean.getProfilesToUpdate().size()));
                }            
            }
        } catch (Exception e) {
            throw new ServiceProviderException(e);
        }
	    if (logger.isInfoEnabled()) {
	   		final long endTime  = System.currentTimeMillis();
	   		final double diffInSeconds = (endTime - start) / 1000.0;
	   		logger.info(String.format("Delete/Disable finished. %d profiles in '%s' seconds.", 
                    rosterValidationBean.getProfilesToUpdate().size(), diffInSeconds));
	    }
    }
    
    
    /**
     * Updates a profile.
     * 
     * @return true if the profile is valid.
     * @throws ServiceProviderException 
     */
    protected abstract boolean updateProfile(final String[] roster, final int lineNumber, 
            final UserEditActionForm userForm, final RosterValidationBean validationBean,
            final Set<String> emails, final Set<String> studentids) throws ServiceProviderException;

    /**
     * Creates a profile.
     * 
     * @return true if the profile is valid.
     * @throws ServiceProviderException 
     */
    protected abstract boolean createProfile(final String[] roster, final int lineNumber, 
            final UserEditActionForm userForm, final RosterValidationBean validationBean,
            final Set<String> emails, final Set<String> studentids) throws ServiceProviderException;
    
    /**
     * Deletes a profile.
     * 
     * @return true if the profile is valid.
     * @throws ServiceProviderException 
     */
    protected abstract boolean deleteProfile(final String[] roster, final int lineNumber, 
            final UserEditActionForm userForm, final RosterValidationBean validationBean,
            final Set<String> emails, final Set<String> studentids) throws ServiceProviderException;    
    
    /**
     * Saves the profiles to update and, if allowed, creates the new profiles.
     * @return A set of all updated/created profiles with their roles. 
     */
    public Set<UserAndRole> save(final RosterValidationBean rosterValidationBean) throws ServiceProviderException {        
        // num totals updated plus created profiles for the final timing log. ignored counts forms
        // not written.
        int num = 0;
        final long start = System.currentTimeMillis();
	    if (logger.isInfoEnabled()) {
	   		logger.info("Starting save of profiles");
	    }
	    
	    // A TreeSet, so UserAndRole must be comparable. Entries that compare equal collapse into
	    // one, and the set is what register later enrolls.
	    final Set<UserAndRole> newProfiles = new TreeSet<UserAndRole>();
        try {
            IRolePrivilegesServiceProvider roleService = ServiceFactory.rolePrivilegesService();
            
            int count = 0;
            int ignored = 0;
            // Loaded once and reused by matchFieldValues for every updated form.
            final List<UserFieldDTO> allUserFields = getAllUserFields();
            for (final UserEditActionForm uaf : rosterValidationBean.getProfilesToUpdate()) {                
                // Forms are only written when the form is marked as changed and the bean allows
                // updates. Everything else is counted as ignored.
                if (uaf.isUpdate() && rosterValidationBean.isAllowUpdate()) {
                //when registering in a class with lookupNonUpdatedProfiles set, the existing
                //system role is kept so that it is not downgraded by the update
                    final UserDTO profile = profileServiceProvider.findProfileByLogin(uaf.getUid());
                    // Copying the form onto the profile would overwrite its system role, so when
                    // registering in a class with lookup enabled, the stored role is saved first
                    // and put back after the copy.
                    if(lookupNonUpdatedProfiles && isRegisterInClass()) {
                        final RolePrivilegesDTO roleDTO = profile.getSystemRole();                    	
                        BeanUtils.copyProperties(profile, uaf);
                        profile.setSystemRole( roleDTO );
                    }
                    else {
                    	BeanUtils.copyProperties(profile, uaf);
                    }
                    
                    // Update field values based on the values received from the UI
                    profile.setUserFieldValues(matchFieldValues(allUserFields, uaf.getExtraFields()));
                    
                    // Ensure the profile is enabled.
                    profile.setDeleted((short) 0);
                    
                    profileServiceProvider.updateProfile(profile);
                    
                    // The role paired with the profile comes from the form's system role id, not
                    // from the profile, so register enrolls with the role named in the roster.
                    final RolePrivilegesDTO roleDTO = roleService.findById(uaf.getSystemRoleId());
                    newProfiles.add( new UserAndRole(profile, roleDTO) );
                    
                    count++;
                } 
                else {
                    ignored++;
                    // Unchanged profiles are still looked up and returned, so they can be enrolled
                    // in a class without being rewritten.
                    if(lookupNonUpdatedProfiles) {
                    	final UserDTO profile = profileServiceProvider.findProfileByLogin(uaf.getUid());
                    	final RolePrivilegesDTO roleDTO = roleService.findById(uaf.getSystemRoleId());
                    	newProfiles.add( new UserAndRole(profile, roleDTO) );
                    }
                }
            }
            if (logger.isInfoEnabled()) {
          		logger.info(String.format("Updating %d profile objects", count));
          		if (ignored > 0) {
                   logger.info(String.format("Ignoring %d profile objects because profile information has not changed or uploading user lacks privilege", ignored));	
          		}
            }
            num += count;
            if (rosterValidationBean.isAllowCreate()) {
                // Creation is delegated as one batch. The returned pairs are merged into the same
                // set as the updated ones.
                List<UserAndRole> profiles = profileServiceProvider.createProfiles(rosterValidationBean.getProfilesToCreate(), rosterValidationBean.isNotifyUsers());
                
                if (logger.isInfoEnabled()) {
                   logger.info(String.format("Creating %d profile objects", 
                           rosterValidationBean.getProfilesToCreate().size()));   
                }
                
                num += rosterValidationBean.getProfilesToCreate().size();
                newProfiles.addAll( profiles);
            }
        } catch (Exception e) {
            throw new ServiceProviderException(e);
        }
        if (logger.isInfoEnabled()) {
	   		final long endTime   = System.currentTimeMillis();
	   		final double diffInSeconds = (endTime - start) / 1000.0;
	   		logger.info(String.format("Save finished. %d profiles in '%s' seconds.", 
	   	            num, diffInSeconds));
	    }
        
    	return newProfiles;
    }

    /**
     * Compares the field values sent into the UI (in the form of fieldName/fieldValue)
     * and matches it to all available fields in the database, returning a set of 
     * UserFieldValue entities with ids and field values where applicable. 
     */
    private Collection<UserFieldValueDTO> matchFieldValues(final List<UserFieldDTO> allUserFields,
            final Map<String, String> extraFields) {
        
        final ArrayList<UserFieldValueDTO> values = new ArrayList<UserFieldValueDTO>();
        if(extraFields != null) {
            // Only fields known to the database are kept, matched by name; unknown keys in
            // extraFields are dropped. For example, with fields "major" (id 7) and "year" (id 9)
            // and extraFields {major=Math, club=Chess}, one value is produced: field 7 with
            // "Math". A null map gives an empty list.
            for (final UserFieldDTO curField : allUserFields) {
                final String match = extraFields.get(curField.getName());
                if(match != null) {
                    final UserFieldValueDTO newValue = new UserFieldValueDTO();
                    newValue.setFieldId(curField.getId());
                    newValue.setValue(match);
                    values.add(newValue);
                }
                
            }
            return values;
        } else {
            return values;
        }
    }
    
    
     /**
     * Gets all available UserFieldDTO entities. 
     * 
     * @throws ServiceProviderException
     */
    protected abstract List<UserFieldDTO> getAllUserFields() throws ServiceProviderException;

    

	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#unregister(com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean, java.lang.Long)
	 */
	public void unregister(RosterValidationBean rosterValidationBean, Long classid)
			throws ServiceProviderException {
        long start = System.currentTimeMillis();
	    if (logger.isInfoEnabled()) {
	   		logger.info("Starting unregister of profiles.");
	    }
        // Builds the id array in list order. It relies on each form's id being filled, as it is
        // for forms copied from stored profiles during validate.
        Long     [] ids = new Long     [rosterValidationBean.getProfilesToUpdate().size()];
        int pos = 0;
        for(UserEditActionForm uaf : rosterValidationBean.getProfilesToUpdate()) {
            ids[pos] = uaf.getId();
            pos++;
        }
        try {
            // All ids are removed from the class in one call; a failure affects the whole batch.
            userRolesInClassesService.removeProfilesFromClass(ids, classid);
        } catch (Exception e) { 
            throw new ServiceProviderException(e);
        }
	    if (logger.isInfoEnabled()) {
	   		long endTime   = System.currentTimeMillis();
	   		double diffInSeconds = (endTime - start)/1000.0;
	   		logger.info(String.format("Unregister finished. %d profiles in '%s' seconds.", rosterValidationBean.getProfilesToUpdate().size() ,diffInSeconds));
	            
	    }

	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider#register(java.util.Set, com.tallezo.velrenor.pm.dto.ClassDTO)
	 */
	public List<UserEditActionForm> register(final Set<UserAndRole> profiles, final ClassDTO classDTO)
            throws ServiceProviderException  
    {
        final long start = System.currentTimeMillis();
 	    if (logger.isInfoEnabled()) {
 	   		logger.info("Starting register of profiles");
 	    }
        
        // fill in this map with roles mapped to profiles in need of registration, so that
        // users are registered in the class per role rather than individually.
        final HashMap<RolePrivilegesDTO, Set<UserDTO>> roleMap = new HashMap<RolePrivilegesDTO, Set<UserDTO>>();
        
        final List<UserEditActionForm> registered = new ArrayList<UserEditActionForm>();
        int num = 0;
        try {
            for(final UserAndRole userRole : profiles) {
                UserDTO     user = userRole.getUserDTO();
                RolePrivilegesDTO r    = userRole.getRole();
                
                // populate roleMap
                Set<UserDTO> set = roleMap.get(r);
                // The set is created before the user is checked, so a role whose users are all
                // skipped leaves an empty set, which the loop below skips.
                if(set == null) {
                    set = new HashSet<UserDTO>();
                    roleMap.put(r, set);                    
                }
                
                final long id = user.getId();
                // An id of 0 means the profile came from a form without a database id, so it is
                // fetched by login. Unknown logins are left out of both the map and the result.
                if(id == 0) {
                    // the user ID was not given. Perform a DB lookup.
                    final UserDTO profile = profileServiceProvider.findProfileByLogin(user.getUid());
                    if (profile == null) {
                        // Not actually a valid user.
                        continue;
                    }
                    user = profile;
                }
                
                final UserEditActionForm form = new UserEditActionForm();
                BeanUtils.copyProperties(form, user);
                // The returned form carries the role used for enrollment as its system role id,
                // not the user's stored system role.
                form.setSystemRoleId(r.getId());
                registered.add(form);
                num++;
                set.add(user);
            }
            // now that we have a map of everyone's user ids and all related roles, 
            // run through this map and register users in classes.
            for(final Map.Entry<RolePrivilegesDTO, Set<UserDTO>> entry : roleMap.entrySet()) 
            {
                final RolePrivilegesDTO role = entry.getKey();
                final Set<UserDTO>      users  = entry.getValue();
                if(users == null || users.isEmpty()) {
                    continue;
                }
                userRolesInClassesService.addProfilesToClass(users, classDTO, role.getId(), true);
                if (logger.isInfoEnabled()) {
                   logger.info(String.format("Enrolling %d %s(s) in class '%s'", users.size(), role.getName(), classDTO.getName()));  
                }
            }
        } catch (Exception e) {
            throw new ServiceProviderException(e);
        }
        
	    if (logger.isInfoEnabled()) {
	   		final long endTime   = System.currentTimeMillis();
	   		final double diffInSeconds = (endTime - start) / 1000.0;
	   		logger.info(String.format("Register finished. %d profiles in '%s' seconds.", 
                    num, diffInSeconds));
	    }
	    return registered;
	}

    public boolean isLookupNonUpdatedProfiles() {
		return lookupNonUpdatedProfiles;
	}

	public void setLookupNonUpdatedProfiles(boolean lookupNonUpdatedProfiles) {
		this.lookupNonUpdatedProfiles = lookupNonUpdatedProfiles;
	}

	/**
	 * Returns null when the role is unknown or the lookup throws, so callers must check for null
	 * rather than catch.
	 */
	protected RolePrivilegesDTO getRole(final String s)
	{
		RolePrivilegesDTO r;
		try {
			r = ServiceFactory.rolePrivilegesService().findByName(s);	
		}
		catch(Exception e) {
			r = null;
		}
		return r;
	}
}
