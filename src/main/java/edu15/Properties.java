/*
 * Loads key-value settings from a system.properties file in the gateway configuration directory
 * once, when the class is first initialized, and exposes them as static fields. Fields are set in
 * text order, so each derived flag reads only settings assigned above it. The typed getters fall
 * back to the given default when a key is missing, blank or unparsable. If the file cannot be
 * read, the settings table stays empty and every field takes its default.
 */
package edu15;

import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.persistence.service.systemproperty.SystemConstants;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import server.Server;

public class Properties {
    
    /**
     * Must be initialized before the static block below, which uses it when loading fails.
     */
    public static Log log = LogFactory.getLog(Properties.class);

    public static java.util.Properties env = new java.util.Properties();
    
    static {
        // Runs before every field that follows, so each getProperty call sees the loaded file.
        try {
            File envFile = new File(GatewayService.getConfigDir(), "system.properties");
            FileInputStream envFis = new FileInputStream(envFile);
            try {
                // If opening the file throws, this line is never reached and env keeps the empty
                // table from its declaration.
                env = new java.util.Properties();
                env.load(envFis);
            } finally {
                envFis.close();
            }
        } catch (Exception e) {
            log.error("WARNING: System properties file could not be read. Using default values.");
        }
    }
    
    public static final String BB_PLUGIN_URI_STEM = getProperty(
        "BB_PLUGIN_URI_STEM",
        "/webapps/bstn-eduplugin-bb_bb60");
    public static final String BB_SERVER;
    static {
        String bbServer = getProperty("BB_SERVER", "").trim();
        if (bbServer.length() > 0 && !bbServer.startsWith("http://") && !bbServer.startsWith("https://"))
            bbServer = "http://" + bbServer;
        BB_SERVER = bbServer;
    }
    public static String BB_TO_EDU_PASSWORD;
    static {
        // This reads a key whose name differs from the field's. A missing key leaves null, but a
        // whitespace-only value trims to "" and still counts as set for BB_ENABLED.
        String bbPassword = getProperty("BB_TO_VELRENOR_PASSWORD");
        if (bbPassword == null)
            BB_TO_EDU_PASSWORD = null;
        else
            BB_TO_EDU_PASSWORD = bbPassword.trim();
    }
    public static SystemConstants.GradeExport GRADE_EXPORT_TYPE;
    static {
        // The match ignores case but the value is not trimmed, so " best" falls through to LAST,
        // as does a missing key.
        String gradeExportType = getProperty("GRADE_EXPORT_TYPE");
        if (gradeExportType == null)
            GRADE_EXPORT_TYPE = SystemConstants.GradeExport.LAST;
        else if (gradeExportType.equalsIgnoreCase("best"))
            GRADE_EXPORT_TYPE = SystemConstants.GradeExport.BEST;
        else if (gradeExportType.equalsIgnoreCase("average"))
            GRADE_EXPORT_TYPE = SystemConstants.GradeExport.AVERAGE;
        else
            GRADE_EXPORT_TYPE = SystemConstants.GradeExport.LAST;
    }
    /**
     * Requires both the server and the password to be set; the values below derive from it and
     * must stay after it.
     */
    public static final boolean BB_ENABLED =
        BB_SERVER.length() > 0 && BB_TO_EDU_PASSWORD != null;

    public static final String WS_PASSWORD = getProperty("WS_PASSWORD", "");
    public static final int WS_SERVER_TYPE = getIntProperty("WS_SERVER_TYPE", 0);
    public static final String WS_GRADE_URI = getProperty("WS_GRADE_URI", "");
    public static final String WS_GRADELIST_URI = getProperty("WS_GRADELIST_URI", "");
    public static final String WS_SERVER;
    static {
        String wsServer = getProperty("WS_SERVER", "").trim();
        if (wsServer.length() > 0 && !wsServer.startsWith("http://") && !wsServer.startsWith("https://"))
            wsServer = "http://" + wsServer;
        WS_SERVER = wsServer;
    }
    public static final int WS_SERVER_TIMEOUT = getIntProperty("WS_SERVER_TIMEOUT", 2000);
    public static final long WS_REQUEST_TIMEOUT = getLongProperty("WS_REQUEST_TIMEOUT", 300L);
    public static final boolean WS_SIGN_URL =
        "true".equals(getProperty("WS_SIGN_URL", "false").toLowerCase().trim());
    public static final boolean WS_EMAIL_ON_ERROR =
        "true".equals(getProperty("WS_EMAIL_ON_ERROR", "false").toLowerCase().trim());
    public static final String WS_EMAILS;
    static {
        String wsEmails = getProperty("WS_EMAILS", "").trim();
        // A value without any "@" is discarded, so "none" becomes "". The same rule applies to the
        // CC and BCC lists.
        if (wsEmails.indexOf("@") == -1)
            wsEmails = "";
        WS_EMAILS = wsEmails;
    }
    public static final String WS_EMAILS_CC;
    static {
        String wsEmailsCc = getProperty("WS_EMAILS_CC", "").trim();
        if (wsEmailsCc.indexOf("@") == -1)
            wsEmailsCc = "";
        WS_EMAILS_CC = wsEmailsCc;
    }
    public static final String WS_EMAILS_BCC;
    static {
        String wsEmailsBcc = getProperty("WS_EMAILS_BCC", "").trim();
        if (wsEmailsBcc.indexOf("@") == -1)
            wsEmailsBcc = "";
        WS_EMAILS_BCC = wsEmailsBcc;
    }
    public static final boolean WS_PASSIVE_ALLOWED = !("".equals(WS_PASSWORD));
    public static boolean WS_ACTIVE_ALLOWED;
    public static boolean WS_PUSH_GRADE_ALLOWED;
    public static boolean WS_PUSH_GRADELIST_ALLOWED;
    
    static {
        // With a type above 1, both pushes are allowed and active mode needs only the password and
        // server. With type 1, active mode also needs at least one push URI; with 0 or less, it is
        // always false. For example, type 1 with a password, a server and only WS_GRADE_URI gives
        // push grade true, gradelist false, active true.
        if (WS_SERVER_TYPE > 1) {
            WS_ACTIVE_ALLOWED = 
                WS_PASSIVE_ALLOWED && isPropertySet(WS_SERVER); 
            WS_PUSH_GRADE_ALLOWED = true;
            WS_PUSH_GRADELIST_ALLOWED = true;
        } else {
            WS_PUSH_GRADE_ALLOWED = isPropertySet(WS_GRADE_URI);
            WS_PUSH_GRADELIST_ALLOWED = isPropertySet(WS_GRADELIST_URI);
            WS_ACTIVE_ALLOWED = WS_PASSIVE_ALLOWED && WS_SERVER_TYPE == 1 &&
                isPropertySet(WS_SERVER) &&
                (WS_PUSH_GRADE_ALLOWED || WS_PUSH_GRADELIST_ALLOWED);
        }
    }

    public static final boolean EXTERNAL_ACCESS;
    static {
        String temp = getProperty("EXTERNAL_ACCESS", "false");
        // The comparison is exact and case-sensitive: "TRUE" or " true" gives false, unlike
        // WS_SIGN_URL, which lowercases and trims.
        EXTERNAL_ACCESS = temp.equals("true");
    }
    public static final String SYSTEM_TITLE = getProperty(
        "SYSTEM_TITLE", "Maple T.A. 10.0");
    public static final String BUG_REPORT_URL = getProperty(
        "BUG_REPORT_URL", "http://bugreports.example/edu/modules/edu15.ReceiveBugReport");
    public static final String PROXY = getProperty("PROXY");
    public static final boolean LOG_USER_ERRORS;
    static {
        String temp = getProperty("LOG_USER_ERRORS", "false");
        LOG_USER_ERRORS = temp.equals("true");
    }
    /**
     * When the BB link is enabled, the default accepts 1 to 50 letters, digits, underscores,
     * hyphens and dots. Otherwise it accepts 3 to 13 letters or digits only.
     */
    public static final String DEFAULT_LOGIN_NAME_REGEX =
        BB_ENABLED ? "[a-zA-Z0-9_\\-\\.]{1,50}" : "[a-zA-Z0-9]{3,13}";
    public static final Pattern LOGIN_NAME_PATTERN =
        getRegex(getProperty("LOGIN_NAME_PATTERN",
            DEFAULT_LOGIN_NAME_REGEX));
    public static final Pattern PASSWORD_PATTERN =
        getRegex(getProperty("PASSWORD_PATTERN", "[a-zA-Z0-9]{5,12}"));
    public static final boolean ALLOW_STUDENT_PASSWORD_CHANGE;
    static {
        String temp = getProperty("ALLOW_STUDENT_PASSWORD_CHANGE", "true");
        // Always false when BB is enabled. Otherwise it is true unless the value is exactly
        // "false".
        ALLOW_STUDENT_PASSWORD_CHANGE = !BB_ENABLED && !temp.equals("false");
    }
    public static final boolean ALLOW_INSTRUCTOR_PASSWORD_CHANGE;
    static {
        String temp = getProperty("ALLOW_INSTRUCTOR_PASSWORD_CHANGE", "true");
        ALLOW_INSTRUCTOR_PASSWORD_CHANGE = !BB_ENABLED && !temp.equals("false");
    }
    public static final boolean FORBID_ANONYMOUS_PRACTICE;
    static {
        String temp = getProperty("FORBID_ANONYMOUS_PRACTICE", "false");
        FORBID_ANONYMOUS_PRACTICE = temp.equals("true");
    }
    public static final String CLUSTER_PASSWORD;
    static {
        String clusterPassword = Properties.getProperty("CLUSTER_PASSWORD");
        CLUSTER_PASSWORD =
            clusterPassword == null ? null : clusterPassword.trim();
    }
    public static final boolean IS_CLUSTERED = GatewayService.isClustered();
    public static final boolean IS_MAPLE_ENABLED = true;
    public static final boolean USE_MATHML =
        getBooleanProperty("USE_MATHML", true);
    public static final int MML_POINTSIZE =
        getIntProperty("MML_POINTSIZE", SystemConstants.DEFAULT_MML_POINTSIZE);
    public static final boolean MML_STRETCHY =
        getBooleanProperty("MML_STRETCHY", true);
    public static final long QUESTION_CACHE_SLEEP =
        getLongProperty("QUESTION_CACHE_SLEEP", SystemConstants.DEFAULT_QUESTION_CACHE_SLEEP);
    public static final long QUESTION_CACHE_EXPIRY =
        getLongProperty("QUESTION_CACHE_EXPIRY", SystemConstants.DEFAULT_QUESTION_CACHE_EXPIRY);
    
    /**
     * Only the empty string counts as unset; null and whitespace count as set. The callers pass
     * values from the defaulted getter or trimmed values, so these are never null.
     */
    public static boolean isPropertySet(String property) {
        return !("".equals(property));
    }
    
    /**
     * A bad pattern does not stop class loading. Instead, the intersection of "a" with "not a" is
     * used, an empty character class that matches no input.
     */
    private static Pattern getRegex(String pattn) {
        try {
            return Pattern.compile(pattn);
        } catch (PatternSyntaxException e) {
            Server.err.println(
                "Error loading regex \"" + pattn + "\"." +
                " Using always false pattern instead.");
            return Pattern.compile("[a&&[^a]]");
        }
    }
    
    private static String getProperty(String key) {
        return env.getProperty(key);
    }

    /**
     * Whitespace-only values are treated like missing ones. Otherwise the original untrimmed
     * string is returned.
     */
    private static String getProperty(String key, String value) {
        String property = getProperty(key);
        if (property == null || "".equals(property.trim()))
            return value;
        else
            return property;
    }
    
    /**
     * The string is parsed without trimming, so " 5" throws and yields the default, as does "abc".
     * The long variant below behaves the same.
     */
    private static int getIntProperty(String key, int value) {
        String property = getProperty(key);
        if (property == null || "".equals(property.trim()))
            return value;
        else {
            try {
                return Integer.parseInt(property);
            } catch (NumberFormatException e) {
                return value;
            }
        }
    }
    
    private static long getLongProperty(String key, long value) {
        String property = getProperty(key);
        if (property == null || "".equals(property.trim()))
            return value;
        else {
            try {
                return Long.parseLong(property);
            } catch (NumberFormatException e) {
                return value;
            }
        }
    }
    
    /**
     * Boolean.parseBoolean does not throw and returns true only for "true" in any case. So a set
     * value such as "yes" gives false rather than the default.
     */
    private static boolean getBooleanProperty(String key, boolean value) {
        String property = getProperty(key);
        if (property == null || "".equals(property.trim()))
            return value;
        else {
            try {
                return Boolean.parseBoolean(property);
            } catch (NumberFormatException e) {
                return value;
            }
        }
    }
    
}
