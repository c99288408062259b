package com.tallezo.velrenor.configuration;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.ldap.ConfigurationException;
import com.tallezo.velrenor.ldap.TaLdapManager;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.school.ISchoolServiceProvider;
import com.tallezo.velrenor.persistence.service.systemproperty.ISystemPropertyServiceProvider;
import com.tallezo.velrenor.persistence.service.systemproperty.SystemConstants;
import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.SchoolDTO;
import com.tallezo.velrenor.pm.dto.SystemPropertyDTO;
import com.tallezo.velrenor.session.monitor.Usage;
import com.tallezo.server.router.MapleCall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static in-memory cache of system properties loaded from the database. Readers each hold one
 * semaphore permit during a lookup; reload takes every permit so it never runs while a lookup is
 * in progress.
 */
public class VelreNorSystemConfiguration {
	private final static Log log = LogFactory.getLog(VelreNorSystemConfiguration.class);

	// This date is set when the properties are loaded or reloaded from the database. 
	private static java.util.Date PROPERTIES_UPDATED ;
    private static Properties properties ;
	
    // Concurrency control
    private static final int MAX_SEMAPHORES = 10000; 
    /**
     * Fair, so a waiting reload is served before readers that queue after it and cannot be starved
     * by a steady stream of lookups.
     */
    private static final Semaphore semaphore = new Semaphore(MAX_SEMAPHORES, true);
    
	// when classes are loaded call initialize
	static {
		// The table must exist before initialize() writes into it. An exception thrown here fails
		// class loading with ExceptionInInitializerError.
		properties = new Properties();
		initialize();
		if (isUSE_MAPLENET_SERVER()) {
			info("This Maple TA instance uses MapleNet Services.");
		} else {
			info("This Maple TA instance uses embedded Maple Server.");
		}
	}

    // getters for various system configuration parameters
    
	public static long getANONYMOUS_ROLE() {
		try {
			// Default role id is 5. An unparsable value is logged and -1 is returned.
			String str = getProperty("ANONYMOUS_ROLE", SystemConstants.DEFAULT_ANONYMOUS_ROLE_ID);
			return Long.parseLong(str);
		} catch (Exception ex) {
			error("ANONYMOUS ROLE ID is set to " 
					+ getProperty("ANONYMOUS_ROLE", SystemConstants.DEFAULT_ANONYMOUS_ROLE_ID) 
					+ ", and the ANONYMOUS_ROLE is null");
		}
		return SystemConstants.UNSET_ANONYMOUS_ROLE_ID;
	}

	/**
	 * 
	 * @param key
	 *            property key
	 * @param defaultValue
	 *            value to use as default if nothing in DB or we can't parse it
	 * @return the Boolean value of the property stored in the DB at 'key'
	 */
	public static boolean getBooleanProperty(String key, boolean defaultValue) {
		// Null or blank gives the default. Any other value is true only for "true" in any case, so
		// "yes" or "1" gives false, not the default.
		String s = getProperty(key);
		if (s == null)
			return defaultValue;
		if ("".equals(s.trim()))
			return defaultValue;
		try {
			return Boolean.parseBoolean(s);
		} catch (java.lang.NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * Get the uid for this instance, will create a new one if one is not already
	 * setup
	 * @return the UUID representing the
	 *         value of this instance of VelreNor, if the 
	 *         value is null it will create a new uid and set it in the DB
	 * @throws com.tallezo.velrenor.persistence.service.exception.ServiceProviderException
	 */
	public static synchronized UUID getCreateInstanceUid() throws ServiceProviderException {
		// Synchronized so two first-time callers cannot generate and save two different ids. The
		// id is put in the cache first, so the DTO below reads it back from the cache.
		if (getINSTANCE_UID() == null) {
			UUID uid = UUID.randomUUID();
			
			// add to the internal collection
			VelreNorSystemConfiguration.properties.setProperty("INSTANCE_UID", uid.toString());
			
			SystemPropertyDTO instanceUidDTO = new SystemPropertyDTO();
			instanceUidDTO.setValue(getINSTANCE_UID().toString());
			instanceUidDTO.setKey("INSTANCE_UID");
			instanceUidDTO.setGroup("gateway");
			
			ISystemPropertyServiceProvider systemPropertyService = ServiceFactory.systemPropertyService();
			List<SystemPropertyDTO>listSystemPropertyDTO = new ArrayList<SystemPropertyDTO>();
			listSystemPropertyDTO.add(instanceUidDTO);
			systemPropertyService.setModifiedDate(listSystemPropertyDTO);
			systemPropertyService.save(listSystemPropertyDTO);
		}
		return getINSTANCE_UID();
	}

	/**
	 * Get the uid for the top school, will create a new one if one is not already
	 * setup
	 * @return the UUID representing the
	 *         top school, if the 
	 *         value is null it will create a new uid and set it in the DB
	 * @throws com.tallezo.velrenor.persistence.service.exception.ServiceProviderException
	 */
	public static synchronized UUID getCreateTopSchoolUid() throws ServiceProviderException {
		// Uses the school named by schoolName, creating and saving it if absent, and stores that
		// school's uid.
		if (getTOP_SCHOOL_UID() == null) {
			
			ISchoolServiceProvider schoolService = ServiceFactory.schoolService();
			SchoolDTO school = schoolService.getSchoolByName(getSCHOOL_NAME());
			if (school == null) {
				school = new SchoolDTO();
				school.setName(getSCHOOL_NAME());
				schoolService.save(school);
			}
			// add to the internal collection
			VelreNorSystemConfiguration.properties.setProperty("TOP_SCHOOL_UID", school.getUid().toString());
			
			SystemPropertyDTO topSchoolUidDTO = new SystemPropertyDTO();
			topSchoolUidDTO.setValue(getTOP_SCHOOL_UID().toString());
			topSchoolUidDTO.setKey("TOP_SCHOOL_UID");
			topSchoolUidDTO.setGroup("gateway");
			ISystemPropertyServiceProvider systemPropertyService = ServiceFactory.systemPropertyService();
			systemPropertyService.save(topSchoolUidDTO);
		}
		return getTOP_SCHOOL_UID();
	}	
	
	
	public static String getCUSTOM_CSS() {
		return getProperty("CUSTOM_CSS", "").trim();
	}
	
	public static String getCUSTOM_HTML_FOOTER() {
		return getProperty("CUSTOM_HTML_FOOTER", "").trim();
	}

	public static String getCUSTOM_HTML_HEAD() {
		return getProperty("CUSTOM_HTML_HEAD", "").trim();
	}
  
    public static Constants.PRIVACY_LEVEL getDEFAULT_PRIVACY() {
    	// Default privacy id is 10; the level is whatever getLevelById maps the id to.
    	int intLevel = getIntProperty("DEFAULT_PRIVACY", 10);
    	return Constants.PRIVACY_LEVEL.getLevelById(intLevel);
    }
    
    public static RolePrivilegesDTO getDEFAULT_ROLE(){
        String idAsString = "";
        long id;
        RolePrivilegesDTO roleDTO = null;
        try {
            // Default role id is 4. A parse or lookup failure returns null, so callers must handle
            // null.
            idAsString = getProperty("DEFAULT_ROLE", SystemConstants.DEFAULT_ROLE_ID);
            id = Long.parseLong(idAsString);
            roleDTO = ServiceFactory.rolePrivilegesService().findById(id);
        }
        catch(Exception ex) {
            roleDTO = null;
        }
        return roleDTO;
    }

	/**
	 * @return the UUID representing the value of the server in question.
	 */
	public static UUID getINSTANCE_UID() {
		try {
			// Blank or malformed values return null, which the getCreate methods treat as "not set
			// yet".
			String uidString = getProperty("INSTANCE_UID", "").trim();
			return UUID.fromString(uidString);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 
	 * @param key
	 *            property key
	 * @param defaultValue
	 *            value to use as default if nothing in DB or we can't parse it
	 * @return the integer value of the property stored in the DB at 'key'
	 */
	public static int getIntProperty(String key, int defaultValue) {
		// Null, blank or unparsable values give the default. Only blank-ness is trimmed: " 5"
		// fails parseInt and also returns the default.
		String s = getProperty(key);
		if (s == null)
			return defaultValue;
		if ("".equals(s.trim()))
			return defaultValue;
		try {
			return Integer.parseInt(s);
		} catch (java.lang.NumberFormatException ex) {
			return defaultValue;
		}
	}

	public static String getIP_GROUPS() {
		return getProperty("IP_GROUPS", "").trim();
	}
  
	/**
	 * 
	 * @param key
	 *            property key
	 * @param defaultValue
	 *            value to use as default if nothing in DB or we can't parse it
	 * @return the long value of the property stored in the DB at 'key'
	 */
	public static long getLongProperty(String key, long defaultValue) {
		String s = getProperty(key);
		if (s == null)
			return defaultValue;
		if ("".equals(s.trim()))
			return defaultValue;
		try {
			return Long.parseLong(s);
		} catch (java.lang.NumberFormatException ex) {
			return defaultValue;
		}
	}
	
	public static int getMAPLE_CPU_LIMIT() {
	    return getIntProperty("MAPLE_CPU_LIMIT", SystemConstants.DEFAULT_MAPLE_CPU_LIMIT);
	}

	public static int getMAPLE_MAX_RESTARTS() {
		return getIntProperty("MAPLE_MAX_RESTARTS", SystemConstants.DEFAULT_MAPLE_MAX_RESTARTS);
	}

	public static int getMAPLE_MAX_SERVERS() {
		return getIntProperty("MAPLE_MAX_SERVERS", SystemConstants.DEFAULT_MAPLE_MAX_SERVERS);
	}

	public static int getMAPLE_MIN_SERVERS() {
		return getIntProperty("MAPLE_MIN_SERVERS", SystemConstants.DEFAULT_MAPLE_MIN_SERVERS);
	}

	/**
	 * @return the defined path to Maple in STRING format
	 */
	public static String getMAPLE_PATH() {
		// No default; returns null when MaplePath is not set.
		return getProperty("MaplePath");
	}

	public static String getMAPLE_PLOT_DRIVER() {
	    // Trimmed and lower-cased, e.g. " PNG " becomes "png".
	    return getProperty("MAPLE_PLOT_DRIVER", SystemConstants.DEFAULT_MAPLE_PLOT_DRIVER).trim().toLowerCase();
	}
	
    public static int getMAPLE_PLOT_HEIGHT() {
        return getIntProperty("MAPLE_PLOT_HEIGHT", SystemConstants.DEFAULT_MAPLE_PLOT_HEIGHT);
    }

    public static int getMAPLE_PLOT_WIDTH() {
        return getIntProperty("MAPLE_PLOT_WIDTH", SystemConstants.DEFAULT_MAPLE_PLOT_WIDTH);
    }

	public static int getMAPLE_RETRY_DELAY() {
		return getIntProperty("MAPLE_RETRY_DELAY", SystemConstants.DEFAULT_MAPLE_RETRY_DELAY);
	}

	public static int getMAPLE_SIZE_LIMIT() {
		return getIntProperty("MAPLE_SIZE_LIMIT", SystemConstants.DEFAULT_MAPLE_SIZE_LIMIT);
	}

	/**
	 * @return the maple time limit for a maple call, defaults to 30
	 */
	public static int getMAPLE_TIME_LIMIT() {
		return getIntProperty("MAPLE_TIME_LIMIT", SystemConstants.DEFAULT_MAPLE_TIME_LIMIT);
	}

	/**
	 * @return the MapleNet password
	 */
	public static String getMAPLENET_PASSWORD() {
		return getProperty("MAPLENET_PASSWORD", SystemConstants.DEFAULT_MAPLENET_PASSWORD).trim();
	}

	/**
	 * @return the MapleNet port number
	 */
	public static int getMAPLENET_PORT() {
	    return getIntProperty("MAPLENET_PORT", SystemConstants.DEFAULT_MAPLENET_PORT);
	}

	/**
	 * @return the MapleNet server name.
	 */
	public static String getMAPLENET_SERVER() {
		return getProperty("MAPLENET_SERVER", SystemConstants.DEFAULT_MAPLENET_SERVER).trim();
	}

	/**
	 * @return the MapleNet username
	 */
	public static String getMAPLENET_USER() {
		return getProperty("MAPLENET_USER", SystemConstants.DEFAULT_MAPLENET_USER).trim();
	}

	/**
	 * @return the MathApp port number
	 */
	public static int getMATHAPP_PORT() {
	    return getIntProperty("MATHAPP_PORT", SystemConstants.DEFAULT_MATHAPP_PORT);
	}

	/**
	 * @return the MathApp server name. 
	 */
	public static String getMATHAPP_SERVER() {
		return getProperty("MATHAPP_SERVER", SystemConstants.DEFAULT_MATHAPP_SERVER).trim();
	}

	/**
	 * @return the maximum upload size, defaults to 1024
	 */
	public static int getMAX_UPLOAD_SIZE() {
		return getIntProperty("MAX_UPLOAD_SIZE", SystemConstants.DEFAULT_MAX_UPLOAD_SIZE);
	}

	/**
	 * @return the maximum numbers of users allowed, defaults to 80
	 */
	public static int getMAX_USERS() {
		// The key is "maxUsers", not MAX_USERS.
		return getIntProperty("maxUsers", 80);
	}

    /**
     * Holds the time of the last load or reload.
     */
    public static java.util.Date getPROPERTIES_UPDATED() {
        return PROPERTIES_UPDATED;
    }

    public static void setPROPERTIES_UPDATED(java.util.Date propertiesUpdated) {
        PROPERTIES_UPDATED = propertiesUpdated;
    }

    /**
     * Holds one permit only for the table lookup. Lookups run alongside each other but never
     * during reload. If interrupted while waiting, the stack trace is printed and null is
     * returned, so the caller falls back to its default.
     */
    public static String getProperty (String name) {
        String value = null;
        boolean acquired = false;
        long start = System.currentTimeMillis();
        
        try {
            // get lock
            debug("GET SYSTEM PROPERTY: Trying to acquire a semaphore for key = " + name + " ...");
            semaphore.acquire();
            acquired = true;
            debug("GET SYSTEM PROPERTY: Acquired a semaphore for key = " + name + " ...");
            value = properties.getProperty(name);
            debug("Got property " + name + " in " + (System.currentTimeMillis() - start) + " ms.");
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            // release lock
            if (acquired) {
                debug("GET SYSTEM PROPERTY: Trying to release a semaphore for key = " + name + " ...");
                semaphore.release();
                debug("GET SYSTEM PROPERTY: Released a semaphore for key = " + name + " ...");
            }
        }

        return value;
    }

	/**
	 * return a property from the DB if there is nothing in the DB return
	 * defaultValue
	 * 
	 * @param key
	 *            property key
	 * @param value
	 *            default value to return if we don't find anything in the DB
	 * @return the String value of the property stored in the DB at key
	 * 
	 */
	public static String getProperty(String key, String value) {
		// Null or blank values return the default. A non-blank value is returned untrimmed.
		String result = getProperty(key);

		if (result == null)
			return value;
		if ("".equals(result.trim()))
			return value;

		return result;
	}

	/**
	 * @return the school name
	 */
	public static String getSCHOOL_NAME() {
		return getProperty("schoolName", "").trim();
	}

	/**
	 * 
	 * @param key
	 *            property key
	 * @param defaultValue
	 *            value to use as default if nothing in DB or we can't parse it
	 * @return the short value of the property stored in the DB at 'key'
	 */
	public static short getShortProperty(String key, short defaultValue) {
		String s = getProperty(key);
		if (s == null)
			return defaultValue;
		if ("".equals(s.trim()))
			return defaultValue;
		try {
			return Short.parseShort(s);
		} catch (java.lang.NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * @return the UUID representing the value of the top school.
	 */
	public static UUID getTOP_SCHOOL_UID() {
		try {
			String uidString = getProperty("TOP_SCHOOL_UID", "").trim();
			return UUID.fromString(uidString);
		} catch (Exception ex) {
			return null;
		}
	}

	public static long getUSAGE_LOG_SLEEP() {
	    // Default is 20*60*1000 = 1,200,000 ms (20 minutes). Zero stops the usage service on
	    // reload.
	    return getLongProperty("USAGE_LOG_SLEEP", SystemConstants.DEFAULT_USAGE_LOG_SLEEP);
	}
	
	/**
	 * Copies every stored record into the cache without taking permits and never removes keys.
	 * PROPERTIES_UPDATED comes from the stored millisecond value, or the current time if none is
	 * stored.
	 */
	public static void initialize() {

	    try {
    		ISystemPropertyServiceProvider  systemPropertyService = ServiceFactory.systemPropertyService();
    		List<SystemPropertyDTO>systemPropertyDTOList = systemPropertyService.findAllRecords();
    		for (SystemPropertyDTO systemPropertyDTO : systemPropertyDTOList) {
    			properties.setProperty(systemPropertyDTO.getKey(), systemPropertyDTO.getValue());
    		}
            setPROPERTIES_UPDATED( new Date(getLongProperty("PROPERTIES_UPDATED", System.currentTimeMillis())));
        }
        catch (ServiceProviderException e) {
            throw new RuntimeException("An unexpected error has occurred while attempting to initialize system properties.", e);
        }	
    }
	
	/**
	 * @return the allow anonymous homepage.
	 */
	public static boolean isALLOW_ANONYMOUS_HOMEPAGE() {
		return getBooleanProperty("ALLOW_ANONYMOUS_HOMEPAGE", false);
	}

	/**
	 * @return the allow self registration.
	 */
	public static boolean isALLOW_SELF_REGISTRATION() {
		return getBooleanProperty("ALLOW_SELF_REGISTRATION", false);
	}

	/**
	 * @return the enable assignment repository.
	 */
	public static boolean isENABLE_ASSIGNMENT_REPOSITORY() {
		return getBooleanProperty("ENABLE_ASSIGNMENT_REPOSITORY", false);
	}

	public static boolean isENABLE_MATHAPP_QUESTION() {
		return getBooleanProperty("ENABLE_MATHAPP_QUESTION", false);
	}
	
	/**
	 * @return the enable MathJax.
	 */
	public static boolean isENABLE_MATHJAX() {
		return getBooleanProperty("ENABLE_MATHJAX", true);
	}

	/**
	 * @return if we should filter instructor input.
	 */
	public static boolean isFILTER_INSTRUCTOR_INPUT() {
		return getBooleanProperty("FILTER_INSTRUCTOR_INPUT", true);
	}
	
	/**
	 * @return if we should filter student input.
	 */
	public static boolean isFILTER_STUDENT_INPUT() {
		return getBooleanProperty("FILTER_STUDENT_INPUT", true);
	}

	/**
	 * @return the mathapp shared filesystem.
	 */
	public static boolean isMATHAPP_SHARED_FILESYSTEM() {
		return getBooleanProperty("MATHAPP_SHARED_FILESYSTEM", false);
	}
	
	/**
	 * @return true if this version of VelreNor is OpenUW
	 */
	public static boolean isOPENUW() {
		return getBooleanProperty("OPENUW", false);
	}	
	
	/**
	 * @return the receive from all.
	 */
	public static boolean isRECEIVE_FROM_ALL() {
		return getBooleanProperty("RECEIVE_FROM_ALL", false);
	}

	public static boolean isREQUIRE_USER_VALIDATION() {
		return getBooleanProperty("REQUIRE_USER_VALIDATION", true);
	}
	
	/**
	 * @return the 1d entry by default.
	 */
	public static boolean isUSE_1D_ENTRY_BY_DEFAULT() {
		return getBooleanProperty("USE_1D_ENTRY_BY_DEFAULT", true);
	}

	public static boolean isUSE_MAPLENET_SERVER() {
		return getBooleanProperty("USE_MAPLENET", false);
	}

	/**
	 * A null list reloads every record from the database. Otherwise only the given records are
	 * applied. Keys are never removed.
	 */
	public static void reload(List<SystemPropertyDTO> listSystemPropertyDTO) {

        // flag indicating whether or not we should treat this instance as if the LDAP properties changed
        // used mainly for when LDAP is turned off and we need to shutdown the connection
	    boolean update_ldap = false;
	    boolean update_SystemPrefs = false;
	    boolean update_MapleMaxServer = false;
	    boolean update_UseMapleNet = false;
	    boolean update_usageSleep = false;
	    boolean locked = false;
	    
	    try {
			debug("RELOAD SYSTEM PROPERTIES: Trying to acquire all semaphores...");
			// lock all semaphores
			semaphore.acquire(MAX_SEMAPHORES);
			debug("RELOAD SYSTEM PROPERTIES: Succeded acquiring all semaphores...");
			locked = true;

			if (listSystemPropertyDTO == null) {
				ISystemPropertyServiceProvider systemPropertyservice = ServiceFactory.systemPropertyService();
				listSystemPropertyDTO = systemPropertyservice.findAllRecords();
			}
			
			for (SystemPropertyDTO systemPropertyDTO : listSystemPropertyDTO) {
				// Skip properties whose value has not changed, otherwise store the new value
				String propertyValue = systemPropertyDTO.getValue();
				String currentValue = properties.getProperty(systemPropertyDTO.getKey());
				// Unchanged values are skipped, so the flags below are raised only by real
				// changes.
				if (propertyValue.equals(currentValue))
					continue;
				
				properties.setProperty(systemPropertyDTO.getKey(), propertyValue);
				// Only a decrease raises the flag: 5 to 3 shrinks the pool, while 3 to 5 or a
				// first-time value is just stored.
				if ((systemPropertyDTO.getKey().equals("MAPLE_MAX_SERVERS"))
					&& currentValue != null
					&& isDecrease(propertyValue, currentValue)) {
					update_MapleMaxServer = true;
					continue;
				}

				if (systemPropertyDTO.getKey().equals("USE_MAPLENET")) {
					update_UseMapleNet = true;
					continue;
				}
				
                if (systemPropertyDTO.getKey().equals("timeZone")
                		|| systemPropertyDTO.getKey().equals("schoolName")) {
                	update_SystemPrefs = true;
                	continue;
                } 
                
                // LDAP_ENABLED and USAGE_LOG_SLEEP are matched ignoring case; the other keys must
                // match exactly.
                if (systemPropertyDTO.getKey().equalsIgnoreCase("LDAP_ENABLED")) {
                    update_ldap = true;
                    continue;
                }
				
                if (systemPropertyDTO.getKey().equalsIgnoreCase("USAGE_LOG_SLEEP")) {
                	 update_usageSleep = true;
                     continue;
				}
			}
		} catch (ServiceProviderException e) {
			throw new RuntimeException(
				"An unexpected error has occurred while attempting to initialize system properties.", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(
				"Interrupted while waiting to reload system properties.", e);
		} finally {
			// release lock
			if (locked) {
	            debug("RELOAD SYSTEM PROPERTIES: Trying to release all semaphores...");
				semaphore.release(MAX_SEMAPHORES);			
	            debug("RELOAD SYSTEM PROPERTIES: Releases all semaphores...");
	            
	            setPROPERTIES_UPDATED( new Date(getLongProperty("PROPERTIES_UPDATED", System.currentTimeMillis())));

	            adjustSettings(update_MapleMaxServer, 
	            		       update_UseMapleNet,
	            		       update_SystemPrefs,
	            		       update_ldap,
	            		       update_usageSleep);
			}
		}
	}	
	
	/**
	 * some of the settings will result in configuration adjustments	
	 *   	 
	 * @param update_MapleMaxServer
	 * @param update_UseMapleNet
	 * @param update_SystemPrefs
	 * @param update_ldap
	 * @param update_usageSleep
	 */
	private static void adjustSettings(
			boolean update_MapleMaxServer,
			boolean update_UseMapleNet,
			boolean update_SystemPrefs,
			boolean update_ldap,
			boolean update_usageSleep) {

		// A new maximum of 0 empties the Maple server pool; any other value shrinks it to that
		// size.
		if (update_MapleMaxServer) {
            int newval = VelreNorSystemConfiguration.getMAPLE_MAX_SERVERS();
            if (newval == 0) {
                MapleCall.emptyServerPool();
                info("Maple server pool has been shutdown.");
            } else {
                MapleCall.shrinkPool(newval);
                info("Maple server pool is shrinking " + newval + " servers.");                
            }
		}
		
		if (update_UseMapleNet) {
			// Compared against "true" ignoring case. Any other text starts the
			// embedded server pool.
			if (Boolean.parseBoolean(VelreNorSystemConfiguration.properties.getProperty("USE_MAPLENET"))) {
                MapleCall.emptyServerPool();
                info("Switch to MapleNet. Maple server pool has been shutdown. ");    			
			} else {
				try {
					MapleCall.initializeServerPool();
				} catch (IOException e) {
		            error("Maple Servers could not be started.");
				}
			}
		}
		
		if (update_SystemPrefs) {
			SystemConf.initPrefs();
		}
		
        if (update_ldap) {
        	try {
        		// When enabled, getInstance sets up the LDAP manager; otherwise the existing
        		// instance is destroyed.
        		if (TaLdapManager.isEnabled()) {
        			TaLdapManager.getInstance();
                    info("LDAP is enabled from the system settings page.");
    			} else {
    			    TaLdapManager.destroyInstance();
    			}
        	} catch (ConfigurationException e) {
                error("LDAP initialization failed. LDAP services may be unavailable or unstable.");
    		}
        }
        
        if (update_usageSleep) {
        	long newval = VelreNorSystemConfiguration.getUSAGE_LOG_SLEEP();
            Usage usage = Usage.getInstance();
            // Zero stops and discards a running service, and a positive value starts a stopped
            // one. A negative value, or a value matching the current state, changes nothing.
            if (newval == 0 && usage.isAlive()) {
                usage.done(); 
                //the property was set to zero, stop the existing usage service.
                Usage.destroyInstance();
                info("USAGE_LOG_SLEEP is set to zero. Stop usage service.");
            } else if (newval > 0 && !usage.isAlive()){
                usage.start();
                error("Usage service is started.");
            }
        }
	}

	/**
	 * Changes only the in-memory value; nothing is saved, and the server pool is not adjusted.
	 */
	public static void setMAPLE_MAX_SERVERS(int iCount) {
		properties.setProperty("MAPLE_MAX_SERVERS", String.valueOf(iCount));
	}    
	
	private static boolean isDecrease(String newValue, String oldValue) {
		try {
			return Integer.parseInt(newValue) < Integer.parseInt(oldValue);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static void info(String msg) {
		if (log.isInfoEnabled()) {
			log.info(msg);
		}
	}
	private static void error(String msg) {
		if (log.isErrorEnabled()) {
			log.error(msg);
		}
	}
	private static void debug(String msg) {
		if (log.isDebugEnabled()) {
			log.debug(msg);
		}
	}
	
}
