package com.tallezo.velrenor.gateway.system;

import com.tallezo.velrenor.application.Constants;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.monitor.AssignmentCache;
import com.tallezo.velrenor.gateway.monitor.AssignmentCacheMonitor;
import com.tallezo.velrenor.gateway.monitor.PropertiesMonitor;
import com.tallezo.velrenor.gateway.monitor.QuestionCacheMonitor;
import com.tallezo.velrenor.mail.mailsender.IMailSender;
import com.tallezo.velrenor.mail.mailsender.MailSenderFactory;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.usage.IUsageServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.search.analysis.MainIndexer;
import com.tallezo.velrenor.session.monitor.Usage;
import com.tallezo.server.router.MapleCall;

import gateway.ClassConf;
import gateway.SecureModule;
import gateway.Testbank;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import mml.CachedImage;
import mml.GraphicRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Interface to configuration files
 */
public class SystemConf {
	protected static final Log log = LogFactory.getLog(SystemConf.class);

	public static final String SUPPORT_EMAIL = "support@mathsupport.example";

	/**
	 * Root directory within which module configuration lies.
	 */
	public static final File HOME = GatewayService.getGatewayHome();
	public static final File SYSTEM_HOME = GatewayService.getSystemHome();

	/**
	 * Singleton user account directory
	 */
	public static final File RECORDS = new File(HOME, "records");

	/** <code>$home/modules</code> directory.<p> */
	public static final File MODULES = new File(SYSTEM_HOME, "modules");

	/** <code>$home/modules/html</code> directory <p> */
	public static final File HTML = new File(MODULES, "html");

	/** <code>$home/html</code> directory.<p> */
	public static final File PUBLIC_HTML = new File(HOME, "html");

	/** <code>$home/html/tmp</code> directory. (read/write/delete assumption)<p> */
	public static final File BASE_DIR = new File(PUBLIC_HTML, "tmp");

	/** <code>$home/html/users</code> directory.<p> */
	public static final File USER_DIR = new File(PUBLIC_HTML, "users");

	/** <code>$home/html/worksheets</code> directory.<p> */
	public static final File WORKSHEET_DIR = new File(PUBLIC_HTML, "worksheets");

	/** <code>$home/logs</code> directory.<p> */
	public static final File LOG_FILES = new File(HOME, "logs");

	/** <code>$home/modules/blackboard</code> directory.<p> */
	public static final File BLACKBOARD_PLUGIN = new File(MODULES, "blackboard");

	/** Time the application started<p> */
	public static final Date SYSTEM_START_TIME = new Date();

	/** Should mail be sent?<p> */
	private static boolean emailEnabled = false;

	/** have the classes been converted to database based records */
	private static boolean convertedToDb = false;

	/** <code>DateFormat</code> object for applying a particular date format.<p> */
	private static DateFormat dateFormat;
	/** <code>DateFormat</code> object for applying a particular time format.<p> */
	private static DateFormat timeFormat;
	/** <code>TimeZone</code> object for applying a particular time zone.<p> */
	private static TimeZone tz;
	/** School name (blackboard school name)<p> */
	private static String school;
	/** Test persistence in milliseconds <p> */
	private static int testPersist;

	private static Usage usage = Usage.getInstance();
	
	/**
	 * Used for crumbtrail resource files
	 */
	private static String RESOURCE_FILE_HOME = "classes/com/tallezo/velrenor/application";
	private static String RESOURCE_FILE_NAME_BASE = "crumbNames_";
	private static final String RESOURCE_FILE_NAME_PATTERN = RESOURCE_FILE_NAME_BASE + "([_a-zA-Z]+).xml";
	private static String APP_RESOURCE_FILE_NAME_BASE = "ApplicationResources_";
	private static final String APP_RESOURCE_FILE_NAME_PATTERN = APP_RESOURCE_FILE_NAME_BASE + "([_a-zA-Z]+).properties";
	private static final String PATH_SEPARATOR = "/";
	
	private static List<String> appResourceFileList;
	private static List<String> resourceFileList;
	
	
	/**
	 * Starts all filed backed services<p>
	 * @throws Exception
	 */
	public static void start() throws Exception {
		// Both directories must exist before anything else starts; a missing one aborts start-up
		// with an IOException.
		if (!MODULES.isDirectory()) {
			throw new IOException("No modules directory");
		}
		if (!RECORDS.isDirectory()) {
			throw new IOException("No records directory");
		}

		// The usage thread is started only when it is not already running and a positive sleep
		// interval is configured. Otherwise a single usage entry is written now, and a failure
		// there is only logged.
		if (!usage.isAlive() && VelreNorSystemConfiguration.getUSAGE_LOG_SLEEP() > 0) {
			usage.start();
		} else {
			try {
				IUsageServiceProvider usageServiceProvider = ServiceFactory.usageService();
				usageServiceProvider.newEntry(null, new Date(), true);
			} catch (Exception e) {
				log.error("An error occurred attempting to log usage at startup", e);
			}
		}

		populateAvailableCrumbtrailLocales();
		populateAvailableAppResourcesLocales();
		// Must be set before loadClasses, which picks active or all classes by this flag.
		setConvertedToDb(VelreNorSystemConfiguration.getProperty("ConvertedToDb", "false"));

		initPrefs();

		loadClasses();

		QuestionCacheMonitor.startService();

		AssignmentCacheMonitor.startService();

		PropertiesMonitor.startService();

		if (VelreNorSystemConfiguration.isOPENUW()) {
			MainIndexer.startService();
		}

		// make sure e-mail is working
		try {
			// just check that a connection can be made to the email server
			IMailSender mailSender = MailSenderFactory.sender();
			// emailEnabled keeps its false default if the sender cannot be built or the connection
			// test throws.
			emailEnabled = mailSender.testConnection();

		} catch (Exception e) {
			/* e-mail stays disabled if the mail server can't be reached */
		}

		// A failure here ends start-up after the caches and monitors above have already been
		// started.
		if (!SystemConf.isMapleStarted()) {
			throw new IOException("Maple Servers could not be started.  Please verify that Maple is " +
					"configured correctly in the System Settings.");
		}

		if (!VelreNorSystemConfiguration.isENABLE_MATHJAX()) {
			try {
				log.debug("Loading the Maple MathML libraries...");
				String math = "<math><msup><mi>x</mi><mn>2</mn></msup></math>";
				CachedImage loc = new CachedImage(math, "gif");
				File f = loc.getFile();
				// Any cached image for the test expression is removed before the expression is
				// rendered.
				if (f.exists()) {
					f.delete();
				}

				GraphicRenderer.getInstance().render(math, null);
				log.debug("Finished loading the Maple MathML libraries.");
			} catch (Exception e) {
				// Every failure in this check is reported as this IOException, without the
				// original cause attached.
				throw new IOException("Error thrown when evaluating MathML test statement.  Is the font engine running?");
			}
		}
	}

	/**
	 * With converted records only active classes are loaded, otherwise all of them. Any failure
	 * becomes an unchecked exception.
	 */
	private static Collection<ClassDTO> getClassDTOCollection() {
		try {
			// The behavior of this method depends on whether or not we have
			// converted from the legacy records to using databases.
			List<ClassDTO> classes = new ArrayList<ClassDTO>();
			if (isConvertedToDb()) {
				classes = ServiceFactory.classesService().loadActive();
			} else {
				classes = ServiceFactory.classesService().loadAll();
			}

			return classes;
		} catch (Exception e) {
			log.error(e);
			throw new RuntimeException("An unexpected error has occurred " +
					"while retrieving class records from the database.", e);
		}
	}

	public static synchronized void loadClasses() throws Exception {
		Collection<ClassDTO> classDtoCollection = getClassDTOCollection();
		ClassRelationshipManager.buildClassDependencyTable(classDtoCollection);

		Testbank.clearCache();
	}

	/**
	 * Unlike loadClasses, this always loads all classes whatever the conversion flag says. A
	 * service failure is logged and rethrown as an unchecked exception, and the table is left as it was.
	 */
	public static synchronized void reloadClasses() {
		try {
			List<ClassDTO> classDtoCollection = ServiceFactory.classesService().loadAll();
			ClassRelationshipManager.rebuildClassDependencyTable(classDtoCollection);
			Testbank.clearCache();
		} catch (ServiceProviderException e) {
			log.error(e);
			throw new RuntimeException("An unexpected error has occurred " +
					"while reloading class records from the database.", e);
		}
	}

	/**
	 * Verifies that <code>MapleCall</code> has started or initiates the
	 * start up of <code>MapleCall</code> if it is not.<p>
	 * @return flag indicating whether or not the Maple kernel could be started.
	 */
	private static boolean isMapleStarted() {
		if (!(VelreNorSystemConfiguration.isUSE_MAPLENET_SERVER())) {
			boolean isMapleRunning = false;
			int attempts = 0;
			// attempts is tested before it is incremented, so the values 0 to 5 pass: at most six
			// tries, with the pool emptied after each failed one.
			while (!isMapleRunning && attempts++ <= 5) {
				try {
					MapleCall.initializeServerPool();
					isMapleRunning = true;
				} catch (IOException ioException) {
					/*
					 * No connection to the Maple kernel could be acquired.
					 * Close all open connections here and start again.
					 */
					MapleCall.emptyServerPool();
				}
			}
			return isMapleRunning;
		}
		// With a MapleNet server no local pool is started, and this check always succeeds.
		return true;
	}

	/**
	 * Verifies the MapleNet connection.
	 *
	 * @return true if the connection could be verified, false if not
	 */
	private static boolean isMapleNetStarted() {
		MapleCall maple = new MapleCall();
		return maple.verifyMapleNetConnection();
	}

	/**
	 * Initialise system preferences.<p>
	 */
	public static void initPrefs() {
		/*
		 * Time zone
		 */
		String timezone = VelreNorSystemConfiguration.getProperty("timeZone");
		dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Constants.getAppResourceLocale());
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		// An unset timeZone property falls back to the JVM default zone.
		setTimeZone(timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
		setSchool(VelreNorSystemConfiguration.getProperty("schoolName"));
		try {
			// The property is in minutes, so 5 gives 300000 ms. A missing or non-numeric value
			// throws NumberFormatException and falls back to 300000 ms, which is five minutes.
			setTestPersist(Integer.parseInt(VelreNorSystemConfiguration.getProperty("testPersist")) * 60000);
		} catch (NumberFormatException e) {
			setTestPersist(300000);
		}
	}

	/*
	 * ClassConf retrievalMethods
	 */

	public static ClassConf getClassConf(String className) {
		return ClassRelationshipManager.getClassConf(className);
	}

	/**
	 * A null class or a cid of 0 yields null; persistClass treats that as a new class.
	 */
	public static ClassConf getClassConf(ClassDTO cdto) {
		if (cdto == null || cdto.getCid() == 0) {
			return null;
		} else
			return ClassRelationshipManager.getClassConf(cdto.getCid());
	}

	public static ClassConf getClassConf(Long classId) {
		// The null check comes first, so the comparison with 0 never unboxes a null.
		if (classId == null || classId == 0) {
			return null;
		} else {
			return ClassRelationshipManager.getClassConf(classId);
		}
	}
	
	public static ClassConf getClassConfByDirName(String cdir) {
		ClassDTO cdto = ClassRelationshipManager.getClassDTOByDirName(cdir);
		return SystemConf.getClassConf(cdto);
	}
	
	/**
	 * Returns a collection of valid classes.<p>
	 * @return collection of classes
	 */
	public static Collection<ClassConf> getClassConfs() {
		return ClassRelationshipManager.getAllClasses();
	}

	/**
	 * Returns a count of classes
	 * @return count of classes
	 */
	public static int getClassConfCount() {
		return ClassRelationshipManager.getAllClasses().size();
	}

	/**
	 * Establishes the ancestors' list for the class.<p>
	 *
	 * @param dto ClassDTO to determine ancestors.<p>
	 * @return list of ancestor dtos
	 */
	public static List<ClassDTO> getClassAncestors(ClassDTO dto) {
		return ClassRelationshipManager.addAncestors(dto.getCid(), new ArrayList<ClassDTO>());
	}

	/**
	 * Returns the identifiers of the class's ancestor classes.<p>
	 * @param cdto class being sought for its ancestors.<p>
	 * @return array of class identifiers
	 */
	public static Long[] getClassAncestorIds(ClassDTO cdto) {
		List<ClassDTO> classes = SystemConf.getClassAncestors(cdto);
		// The array follows the order of getClassAncestors and holds getId values, not getCid
		// values.
		Long[] ids = new Long[classes.size()];
		int i = 0;
		for (ClassDTO c : classes) {
			ids[i++] = c.getId();
		}
		return ids;
	}

	/**
	 * Determines all the class descendants.<p>
	 * @param cdto
	 * @return list of descendant dtos
	 */
	public static List<ClassDTO> getClassDescendants(ClassDTO cdto) {
		return ClassRelationshipManager.addDescendents(cdto.getCid(), new ArrayList<ClassDTO>());
	}

	/**
	 * Determines all the descendant classes.<p>
	 *
	 * @param cdto ClassDTO for which to find descendants.<p>
	 * @return list of descendant classes
	 */
	public static List<ClassConf> getClassCCDescendants(ClassDTO cdto) {
		return ClassRelationshipManager.addCCDescendents(cdto.getCid(), new ArrayList<ClassConf>());
	}

	/**
	 * Convenience method to save a class.<p>
	 *
	 * @param cdto ClassDTO to persist.<p>
	 * @param grantInstructor indicates whether an instructor role should be added.<p>
	 * @throws ClassConf.AssignmentSaveException
	 */
	public static void persistClass(ClassDTO cdto, boolean grantInstructor) throws ClassConf.AssignmentSaveException {
		persistClass(cdto, grantInstructor, null);
	}

	/**
	 * Saves a class and updates the class dependency table.<p>
	 *
	 * @param cdto ClassDTO to persist.<p>
	 * @param grantInstructor indicates whether an instructor role should be added.<p>
	 * @param external_role passed on to the class service when persisting the class definition.
	 * @throws ClassConf.AssignmentSaveException
	 */
	public static void persistClass(ClassDTO cdto, boolean grantInstructor, String external_role)
			throws ClassConf.AssignmentSaveException {
		ClassConf cc = null;
		boolean isNewClass = false;
		if (log.isInfoEnabled())
			log.info("Saving class: " + cdto.getName());
		// A class with no existing configuration is created and flagged as new. An existing one is
		// given the updated DTO.
		if ((cc = SystemConf.getClassConf(cdto)) == null) {
			// A class not yet stored gets its uid, and a directory named after it, before its
			// folders are made.
			try {
				if (cdto.getCid() == 0 && cdto.getUid() == null)
					cdto.setUid(UUID.randomUUID());
				if (cdto.getCid() == 0 && cdto.getDirName() == null)
					cdto.setDirName(cdto.getUid().toString());
			} catch (ServiceProviderException e) {
				throw new ClassConf.AssignmentSaveException(null, e.getMessage());
			}
			cc = new ClassConf(cdto);
			isNewClass = true;
		} else {
			cc.setClassDTO(cdto);
		}
		// An uninitialized configuration ends the save silently: nothing is persisted and no
		// exception is thrown.
		if (!cc.isInitialized()) {
			return;
		}

		ServiceFactory.beginTransaction();
		try {
			IClassesServiceProvider classesServiceProvider = ServiceFactory.classesService();
			
			classesServiceProvider.persistClassDefinition(cc, grantInstructor, external_role);
			
			if (log.isInfoEnabled())
				log.info(cdto.getName() + " successfully persisted.");
			// Only a new class is added to the dependency table; its parent then updates the
			// assignments in it.
			if (isNewClass) {
				ClassRelationshipManager.addClass2DependencyTable(cc);
				ClassConf parent = cc.getParent();
				if (parent != null) {
					parent.updateAssignmentsInDescendent(cc);
				}
			} else {
				// A deleted class is unloaded from the assignment cache and dropped from the
				// table. Any other class is updated in place.
				if (cdto.isDeleted()) {
					AssignmentCache.getInstance().unloadClass(cdto.getCid());
					ClassRelationshipManager.removeClassFromDependencyTable(cdto);
				} else
					ClassRelationshipManager.updateClassDependencyTable(cdto);
			}
			ServiceFactory.commitTransaction();
		} catch (Exception e) {
			// On failure the transaction is rolled back. A new class is also taken out of the
			// dependency table and its directories are removed, and then the error is rethrown as
			// AssignmentSaveException.
			ServiceFactory.rollbackTransaction();
			/*
			 * If we were creating a new class, we must delete our
			 * filesystem backed stuff
			 */
			e.printStackTrace();
			if (isNewClass) {
				ClassRelationshipManager.removeClassFromDependencyTable(cdto);
				removeFileSpec(cc);
			}
			String msg = "Class creation failed: unsuccesful save attempt of class "+cdto.getName();
			log.error(msg);
			log.error(e);
			throw new ClassConf.AssignmentSaveException(cc, e.getMessage());
		}
	}

	/**
	 * Remove directories associated with the class managed by class configuration.<p>
	 * @param cc ClassConf defining the directories associated with the class.
	 * @return whether or not the class home directory was deleted
	 */
	private static boolean removeFileSpec(ClassConf cc) {
		// File.delete removes only files and empty directories, so the children go before the home
		// directory. The result is true only if the home directory itself was removed.
		cc.getTestsDir().delete();
		new File(cc.getHomeDir(), "installed").delete();
		new File(cc.getHomeDir(), "installed9").delete();
		cc.getPublicHtmlDir().delete();
		return cc.getHomeDir().delete();
	}

	public static String getSchool() {
		return school;
	}

	public static void setSchool(String s) {
		school = s;
	}

	public static TimeZone getTimeZone() {
		return tz;
	}

	public static void setTimeZone(TimeZone t) {
		tz = t;
		// Calling this before initPrefs has created the formats throws NullPointerException.
		dateFormat.setTimeZone(tz);
		timeFormat.setTimeZone(tz);
	}

	public static int getTestPersist() {
		return testPersist;
	}

	public static void setTestPersist(int k) {
		testPersist = k;
	}

	public static String getDate(Date d) {
		if (d == null)
			return "";
		// A fresh format is built on each call with the application resource locale and the
		// current zone; the shared dateFormat is not used.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Constants.getAppResourceLocale());
		df.setTimeZone(tz);
		return df.format(d);
	}

	public static String getTime(Date d) {
		if (d == null)
			return "";
		DateFormat df = DateFormat.getTimeInstance(DateFormat.LONG, Constants.getAppResourceLocale());
		df.setTimeZone(tz);
		return df.format(d);
	}

	public static String getDateTime(Date d) {
		// A null date yields an empty string; otherwise the short date and the long time are
		// joined by a space.
		return (d == null) ? "" : String.format("%s %s", getDate(d), getTime(d));
	}

	public static String getPassword() {
		return SecureModule.getSuperUserPassword();
	}

	public static boolean isEmailEnabled() {
		return emailEnabled;
	}

	public static boolean isConvertedToDb() {
		return convertedToDb;
	}

	public static void setConvertedToDb(String convertedToDb) {
		// Only the exact string "true" sets the flag. Anything else, including null, clears it.
		SystemConf.convertedToDb = "true".equals(convertedToDb);
	}

	public static void setConvertedToDb(boolean convertedToDb) {
		SystemConf.convertedToDb = convertedToDb;
	}
	
	private static void populateAvailableCrumbtrailLocales() {
		resourceFileList = new ArrayList<String>();
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if ((new File(dir, name)).isFile() && name.startsWith(RESOURCE_FILE_NAME_BASE))
					return true;
				return false;
			}
		};

		// The resource path is written with "/" and rewritten to the platform separator before it
		// is resolved under SYSTEM_HOME.
		String resourceFileHome = RESOURCE_FILE_HOME.replaceAll("[\\"+PATH_SEPARATOR+"]", "\\"+File.separator);
		File resource = new File(SYSTEM_HOME, resourceFileHome);

		// Regular files starting with crumbNames_ are kept, and the pattern then reduces
		// crumbNames_en_US.xml to en_US. A name that has the prefix but does not match the pattern
		// is kept whole.
		String[] fileList = resource.list(filter);
		for (String fileName : fileList) {
			resourceFileList.add(fileName.replaceAll(RESOURCE_FILE_NAME_PATTERN, "$1"));
		}
	}

	private static void populateAvailableAppResourcesLocales() {
		appResourceFileList = new ArrayList<String>();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if ((new File(dir, name)).isFile() && name.startsWith(APP_RESOURCE_FILE_NAME_BASE))
					return true;
				return false;
			}
		};

		String resourceFileHome = RESOURCE_FILE_HOME.replaceAll("[\\"+PATH_SEPARATOR+"]", "\\"+File.separator);
		File resource = new File(SYSTEM_HOME, resourceFileHome);

		String[] fileList = resource.list(filter);
		// The same applies to ApplicationResources_ files: ApplicationResources_fr.properties
		// becomes fr.
		for (String fileName : fileList) {
			appResourceFileList.add(fileName.replaceAll(APP_RESOURCE_FILE_NAME_PATTERN, "$1"));
		}
	}
	
	public static List<String> getAvailableCrumbtrailLocales() {
		return resourceFileList;
	}
	
	public static List<String> getAvailableAppResourcesLocales() {
		return appResourceFileList;
	}
}
