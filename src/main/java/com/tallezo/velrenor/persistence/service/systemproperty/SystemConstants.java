/*
 * Holds shared static constants for system settings. KEY_ and FKEY_ strings name setting entries,
 * DEFAULT_ fields give fallback values, VAL_ fields give setting values, IMPL_ strings hold
 * implementation names, and GradeExport lists three choices. The class has no methods. Final
 * primitive and String fields initialised with constant expressions are compile-time constants,
 * which Java copies into each class that reads them, so changing one means recompiling those
 * readers.
 */
package com.tallezo.velrenor.persistence.service.systemproperty;

public class SystemConstants {

	public static final String DEFAULT_SCHOOL_NAME = "";

    /**
     * This is a long, while the two role defaults below are Strings, so a comparison with them
     * needs a parse first, such as Long.parseLong(DEFAULT_ROLE_ID).
     */
    public static final long UNSET_ANONYMOUS_ROLE_ID = -1L;
    public static final String DEFAULT_ANONYMOUS_ROLE_ID = "5";
    public static final String DEFAULT_ROLE_ID = "4";
    
    public static final int DEFAULT_MAPLE_MAX_SERVERS = 5;
    /**
     * The defaults keep the minimum (3) below the maximum (5).
     */
    public static final int DEFAULT_MAPLE_MIN_SERVERS = 3;
    public static final int DEFAULT_MAPLE_MAX_RESTARTS = 250;
    public static final int DEFAULT_MAPLE_TIME_LIMIT = 30;
    public static final int DEFAULT_MAPLE_SIZE_LIMIT = 100;
    public static final int DEFAULT_MAPLE_CPU_LIMIT = 120;
    public static final int DEFAULT_MAPLE_RETRY_DELAY = 20;

    /**
     * Each KEY_MAPLE_ value equals its constant name without the KEY_ prefix. The first seven pair
     * by suffix with the DEFAULT_MAPLE_ ints above, and the three plot keys pair with
     * DEFAULT_MAPLE_PLOT_ values declared further down.
     */
    public static final String KEY_MAPLE_MAX_SERVERS = "MAPLE_MAX_SERVERS";
    public static final String KEY_MAPLE_MIN_SERVERS = "MAPLE_MIN_SERVERS";
    public static final String KEY_MAPLE_MAX_RESTARTS = "MAPLE_MAX_RESTARTS";
    public static final String KEY_MAPLE_TIME_LIMIT = "MAPLE_TIME_LIMIT";
    public static final String KEY_MAPLE_SIZE_LIMIT = "MAPLE_SIZE_LIMIT";
    public static final String KEY_MAPLE_CPU_LIMIT = "MAPLE_CPU_LIMIT";
    public static final String KEY_MAPLE_RETRY_DELAY = "MAPLE_RETRY_DELAY";
    public static final String KEY_MAPLE_PLOT_DRIVER = "MAPLE_PLOT_DRIVER";
    public static final String KEY_MAPLE_PLOT_HEIGHT = "MAPLE_PLOT_HEIGHT";
    public static final String KEY_MAPLE_PLOT_WIDTH = "MAPLE_PLOT_WIDTH";
    
    public static final String VAL_GENERIC = "generic";
    public static final String VAL_MX_LOOKUP = "mx_lookup";

    /**
     * These values mix upper and lower case, and String equals and HashMap lookups are
     * case-sensitive, so "MailHostBean" and "MAILHOSTBEAN" would name different entries.
     */
    public static final String KEY_PROFILE_IMPORTER_BEAN = "ProfileImporterBean";
    public static final String KEY_AUTHENTICATION_BEAN = "AuthenticationBean";
    public static final String KEY_AUTHENTICATION_BEAN_LOGIN_FIELD = "AuthenticationBean-LoginField";
    public static final String KEY_PASSWORD_BEAN = "PasswordBean";
    public static final String KEY_ANONYMOUS_ROLE = "ANONYMOUS_ROLE";
    public static final String KEY_LDAP_ENABLED = "LDAP_ENABLED";
    public static final String KEY_BB_ENABLED = "BB_ENABLED";
    public static final String KEY_CONVERTED_TO_DB = "ConvertedToDb";
    public static final String KEY_MAIL_HOST_BEAN = "MailHostBean";
    public static final String KEY_MAIL_FROM_ADDRESS = "MailFromAddress";
    public static final String KEY_MAIL_USER_NAME = "MailUserName";
    public static final String KEY_MAIL_PASSWORD = "MailPassword";
    public static final String KEY_MAIL_DOMAIN_NAME = "MailDomainName";
    public static final String KEY_MAIL_SERVERS = "MailServers";
    public static final String KEY_MAIL_TEXT_ONLY = "MailTextOnly";

    public static final String KEY_MAPLE_PATH = "MaplePath";
    public static final String KEY_GATEWAY_HOME_PATH = "gatewayHomePath";
    public static final String KEY_SCHOOL_NAME = "schoolName";
    public static final String KEY_TEST_PERSIST = "testPersist";
    public static final String KEY_TIME_ZONE = "timeZone";
    
    public static final String KEY_IP_GROUPS = "IP_GROUPS";
    public static final String KEY_FILE_EXTENSIONS = "FILE_EXTENSIONS";
    public static final String KEY_MAX_UPLOAD_SIZE = "MAX_UPLOAD_SIZE";
    public static final String KEY_OPENUW = "OPENUW";
    public static final String KEY_DEFAULT_ROLE = "DEFAULT_ROLE";
    public static final String KEY_DEFAULT_PRIVACY = "DEFAULT_PRIVACY";
    public static final String KEY_ALLOW_SELF_REGISTRATION = "ALLOW_SELF_REGISTRATION";
    public static final String KEY_TOP_SCHOOL_UID = "TOP_SCHOOL_UID";
    /**
     * Unlike most neighbouring keys, this value is camel case; DEFAULT_MAX_USERS is an int, so a
     * value stored as text must be parsed before it is compared with it.
     */
    public static final String KEY_MAX_USERS = "maxUsers";	
    public static final int DEFAULT_MAX_USERS = 80;
    public static final String KEY_INSTANCE_UID = "INSTANCE_UID";
    public static final String KEY_SHOW_STUDENT_ID = "SHOW_STUDENT_ID";
    public static final String KEY_PROPERTIES_UPDATED = "PROPERTIES_UPDATED";

    public static final String KEY_FILTER_STUDENT_INPUT = "FILTER_STUDENT_INPUT";
    public static final String KEY_FILTER_INSTRUCTOR_INPUT = "FILTER_INSTRUCTOR_INPUT";

    /**
     * Not final, so this is no compile-time constant. The same holds for DEFAULT_MATHAPP_PORT and
     * the four DEFAULT_MAPLENET_ fields below. Readers get the current value at run time, and an
     * assignment anywhere changes it for every reader in the same class loader.
     */
    public static String DEFAULT_MATHAPP_SERVER = "";
    
    public static int DEFAULT_MATHAPP_PORT = 0;
    public static final boolean DEFAULT_MATHAPP_SHARED_FILESYSTEM = false;

    public static String DEFAULT_MAPLENET_SERVER = "";
    public static int DEFAULT_MAPLENET_PORT = 0;
    public static final boolean DEFAULT_USE_MAPLENET_SERVER = false;

    public static String DEFAULT_MAPLENET_PASSWORD = "<MAPLENET_PASSWORD>";
    public static String DEFAULT_MAPLENET_USER = "velrenor";

    /**
     * These keys pair by suffix with the DEFAULT_MATHAPP_ and DEFAULT_MAPLENET_ fields above; the
     * three CUSTOM_ keys have no default here.
     */
    public static final String KEY_MATHAPP_SERVER = "MATHAPP_SERVER";
    public static final String KEY_MATHAPP_PORT = "MATHAPP_PORT";
    public static final String KEY_MATHAPP_SHARED_FILESYSTEM = "MATHAPP_SHARED_FILESYSTEM";
    public static final String KEY_MAPLENET_SERVER = "MAPLENET_SERVER";
    public static final String KEY_MAPLENET_PORT = "MAPLENET_PORT";
    public static final String KEY_MAPLENET_PASSWORD = "MAPLENET_PASSWORD";
    public static final String KEY_MAPLENET_USER = "MAPLENET_USER";
    public static final String KEY_CUSTOM_CSS = "CUSTOM_CSS";
    public static final String KEY_CUSTOM_HTML_HEAD = "CUSTOM_HTML_HEAD";
    public static final String KEY_CUSTOM_HTML_FOOTER = "CUSTOM_HTML_FOOTER";

    public static final String VAL_JPEG = "jpeg";
    public static final String VAL_GIF = "gif";
    public static final String KEY_ENABLE_MATHAPP_QUESTION = "ENABLE_MATHAPP_QUESTION";
    public static final String KEY_ENABLE_ASSIGNMENT_REPOSITORY = "ENABLE_ASSIGNMENT_REPOSITORY";
    public static final boolean DEFAULT_ENABLE_ASSIGNMENT_REPOSITORY = false;

    public static final String KEY_USE_MATHML = "USE_MATHML";
    public static final String KEY_USE_MAPLENET = "USE_MAPLENET";
    public static final String KEY_USE_1D_ENTRY_BY_DEFAULT = "USE_1D_ENTRY_BY_DEFAULT";
    public static final String KEY_REQUIRE_USER_VALIDATION = "REQUIRE_USER_VALIDATION";
    public static final String KEY_RECEIVE_FROM_ALL = "RECEIVE_FROM_ALL";
    public static final String KEY_ENABLE_MATHJAX = "ENABLE_MATHJAX";
    /**
     * KEY_MML_STRETCHY and FKEY_MML_STRETCHY hold the same text, as do KEY_USE_MATHML and
     * FKEY_USE_MATHML. In a map keyed by these strings, either name reaches the same entry.
     */
    public static final String KEY_MML_STRETCHY = "MML_STRETCHY";
    public static final boolean DEFAULT_USE_1D_ENTRY_BY_DEFAULT = true;

    
    public static final int DEFAULT_MAX_UPLOAD_SIZE = 1024;
    public static final int DEFAULT_MML_POINTSIZE = 16;
    public static final boolean DEFAULT_REQUIRE_USER_VALIDATION = true;
    public static final boolean DEFAULT_RECEIVE_FROM_ALL = false;    

    /**
     * Built from VAL_JPEG, so it is "jpeg". It is still a compile-time constant because VAL_JPEG
     * is one.
     */
    public static final String DEFAULT_MAPLE_PLOT_DRIVER = VAL_JPEG;
    /**
     * Width 480 and height 360 give a 4:3 width-to-height ratio.
     */
    public static final int DEFAULT_MAPLE_PLOT_HEIGHT = 360;
    public static final int DEFAULT_MAPLE_PLOT_WIDTH = 480;

    public static final String IMPL_GENERIC_MAILHOST = "GenericMailHostImpl";
    public static final String IMPL_MX_MAILHOST = "MXMailHostImpl";    
    public static final String IMPL_DB_PROFILE_IMPORTER = "";
    public static final String IMPL_LDAP_PROFILE_IMPORTER = "LDAPProfileImporterServiceProvider";
    public static final String IMPL_PLAIN_PASSWORD = "PlainPasswordUtilsImpl";
    public static final String IMPL_MD5_PASSWORD = "MD5PasswordUtilsImpl";
    public static final String IMPL_DB_SECURITY_SERVICE = "DBSecurityServiceImpl";
    public static final String IMPL_LDAP_SECURITY_SERVICE = "LDAPSecurityServiceImpl";
    
    public static final String DEFAULT_AUTHENTICATION_BEAN_LOGIN_FIELD = "uid";
    /**
     * Needs 5 to 12 ASCII letters or digits. With String.matches, "abc12" passes, while "abc1"
     * (four characters), a thirteen-character string and "abc_12" (underscore) fail. With
     * Matcher.find, any run of 5 to 12 such characters inside a longer string counts as a match.
     */
    public static final String DEFAULT_PASSWORD_REGEX = "[a-zA-Z0-9]{5,12}";

    public static final String KEY_USAGE_LOG_SLEEP = "USAGE_LOG_SLEEP";

    /**
     * 20 * 60 is int arithmetic (1200); multiplying by 1000L makes the result long, 1,200,000.
     */
    public static final long DEFAULT_USAGE_LOG_SLEEP = 20 * 60 * 1000L;
    
    public static final boolean DEFAULT_FILTER_STUDENT_INPUT = true;
    public static final boolean DEFAULT_FILTER_INSTRUCTOR_INPUT = true;
    
	/**
	 * ordinal() follows declaration order (BEST 0, AVERAGE 1, LAST 2), and valueOf accepts only
	 * these exact upper-case names, throwing IllegalArgumentException for any other.
	 */
	public static enum GradeExport
	{
		BEST,
		AVERAGE,
		LAST
	};
	
    /**
     * Every FKEY_ value equals its constant name without the FKEY_ prefix. That is not true of
     * every KEY_ value, since KEY_MAPLE_PATH holds "MaplePath".
     */
    public static final String FKEY_WS_SERVER = "WS_SERVER";
    public static final String FKEY_PROXY = "PROXY";
    public static final String FKEY_WS_SERVER_TIMEOUT = "WS_SERVER_TIMEOUT";
    public static final String FKEY_WS_GRADE_URI = "WS_GRADE_URI";
    public static final String FKEY_WS_GRADELIST_URI = "WS_GRADELIST_URI";
    public static final String FKEY_WS_PASSWORD = "WS_PASSWORD";
    public static final String FKEY_WS_SIGN_URL = "WS_SIGN_URL";
    public static final String FKEY_WS_EMAIL_ON_ERROR = "WS_EMAIL_ON_ERROR";
    public static final String FKEY_WS_EMAILS = "WS_EMAILS";
    public static final String FKEY_WS_EMAILS_CC = "WS_EMAILS_CC";
    public static final String FKEY_WS_EMAILS_BCC = "WS_EMAILS_BCC";

    public static final String FKEY_EXTERNAL_ACCESS = "EXTERNAL_ACCESS";

    public static final String FKEY_BUG_REPORT_URL = "BUG_REPORT_URL";
    public static final String FKEY_MML_STRETCHY = "MML_STRETCHY";
    public static final String FKEY_MML_POINTSIZE = "MML_POINTSIZE";
    public static final String FKEY_SYSTEM_TITLE = "SYSTEM_TITLE";
    public static final String FKEY_WS_SERVER_TYPE = "WS_SERVER_TYPE";
    public static final String FKEY_LOG_USER_ERRORS = "LOG_USER_ERRORS";
    public static final String FKEY_USE_MATHML = "USE_MATHML";
    public static final String FKEY_GRADE_EXPORT_TYPE = "GRADE_EXPORT_TYPE";

    public static final String FKEY_BB_TO_VELRENOR_PASSWORD = "BB_TO_VELRENOR_PASSWORD";
    public static final String FKEY_CLUSTER_PASSWORD = "CLUSTER_PASSWORD";
    public static final String FKEY_BB_SERVER = "BB_SERVER";
    public static final String FKEY_BB_PLUGIN_URI_STEM = "BB_PLUGIN_URI_STEM";

	public static final String DEFAULT_BB_PLUGIN_URI_STEM = "/webapps/bstn-eduplugin-bb_bb60";
    
    public static final String DEFAULT_BUG_REPORT_URL = "http://bugreports.example/edu/modules/edu15.ReceiveBugReport";
	/**
	 * DEFAULT_ALLOW_ANONYMOUS_HOMEPAGE pairs with KEY_ALLOW_ANONYMOUS_HOMEPAGE, which is declared
	 * at the end of the class.
	 */
	public static final boolean DEFAULT_ALLOW_SELF_REGISTRATION = false;
	public static final boolean DEFAULT_ALLOW_ANONYMOUS_HOMEPAGE = false;
	public static final boolean DEFAULT_OPENUW = false;
	public static final boolean DEFAULT_ENABLE_MATHAPP_QUESTION = false;
	public static final boolean DEFAULT_ENABLE_MATHJAX = true;
	
	public static final String FKEY_FORBID_ANONYMOUS_PRACTICE = "FORBID_ANONYMOUS_PRACTICE";
	public static final String FKEY_ALLOW_INSTRUCTOR_PASSWORD_CHANGE = "ALLOW_INSTRUCTOR_PASSWORD_CHANGE";
	public static final String FKEY_ALLOW_STUDENT_PASSWORD_CHANGE = "ALLOW_STUDENT_PASSWORD_CHANGE";
	public static final String FKEY_LOGIN_NAME_PATTERN = "LOGIN_NAME_PATTERN";
	public static final String FKEY_PASSWORD_PATTERN = "PASSWORD_PATTERN";

	/**
	 * Boolean.toString gives exactly these lower-case texts. Because equals is case-sensitive,
	 * "TRUE".equals(VAL_TRUE) is false.
	 */
	public final static String VAL_TRUE = "true";
	public final static String VAL_FALSE = "false";
	
	/**
	 * The expiry default, 300000, is five times the sleep default, 60000.
	 */
	public static final long DEFAULT_QUESTION_CACHE_SLEEP = 60000;
	public static final long DEFAULT_QUESTION_CACHE_EXPIRY = 300000;
	public static final String[] VAL_COMMON_TIME_ZONES = new String[]{"EST", "CST", "MST", "PST"};

    /**
     * Each int has a String twin with the same digits: String.valueOf(VAL_MAIL_TEXT) equals
     * VAL_MAIL_TEXT_STRING, and String.valueOf(VAL_MAIL_HTML) equals VAL_MAIL_HTML_STRING.
     * Changing one of a pair without the other breaks that match.
     */
    public static final int VAL_MAIL_TEXT = 0;
    public static final int VAL_MAIL_HTML = 1;
    public static final String VAL_MAIL_TEXT_STRING = "0";
	public static final String VAL_MAIL_HTML_STRING = "1";
	public static final String KEY_ALLOW_ANONYMOUS_HOMEPAGE = "ALLOW_ANONYMOUS_HOMEPAGE";

		
}
