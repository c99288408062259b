package com.tallezo.velrenor.application;

import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import java.util.Locale;
import java.util.Properties;

/**
 * Holder for shared constants; it is never instantiated. HOME and SYSTEM_HOMEPAGE both hold
 * "systemHome", so they resolve to the same forward.
 */
public final class Constants {

	public static String EMPTY_EMAIL_SUFFIX = "@empty.email";
	public static String EMPTY_STUDENTID_SUFFIX = "@empty.studentid";
	/*
	 * Resource bundles used by the application modules.
	 */
	public static String MODULES_RESOURCE_BUNDLE_PATH = "com.tallezo.velrenor.application.ApplicationResources";
	/**
	 * All module bundle paths point at the same bundle. Changing one entry only redirects lookups
	 * made through that constant.
	 */
	public static String QBEDITOR_RESOURCE_BUNDLE_PATH = "com.tallezo.velrenor.application.ApplicationResources";
	public static String CLASSADMIN_RESOURCE_BUNDLE_PATH = "com.tallezo.velrenor.application.ApplicationResources";
	public static String ROSTERADMIN_RESOURCE_BUNDLE_PATH = "com.tallezo.velrenor.application.ApplicationResources";
	public static String GRADEBOOK_RESOURCE_BUNDLE_PATH = "com.tallezo.velrenor.application.ApplicationResources";

	/*
	 * Common Struts action forward names.
	 */

	/**
	 * Forward used when an unauthorized attempt to access a module is made.
	 */
	public static final String AUTHORIZATION_ERROR = "authorizationError";

	/**
	 * Forward to the system homepage.
	 */

	public static final String SYSTEM_HOMEPAGE = "systemHome";

	private static Properties properties = null;

	/**
	 * Throwing here means even reflective or in-class construction fails, so the class stays
	 * purely static.
	 */
	private Constants() {
		throw new AssertionError();
	}

	/**
	 * Read from UTF8Filter's client locales on every call with no caching, so the result follows
	 * the current client.
	 */
	public static Locale getAppResourceLocale(){
   	return UTF8Filter.clientLocales().getAppLocale();
   }
       
   /**
    * Returns the crumb locale's string form, not a Locale object.
    */
   public static String getCrumbLocale()	{
   	return UTF8Filter.clientLocales().getCrumbLocale().toString();
   }
 
   
	/**
	 * The name of the session attribute that Maple TA uses
	 */
	public static final String USER_CONTEXT = "context";

	/**
	 * Request parameter for invoking clickable image response handler
	 */
	public static final String CLICKABLE_IMAGE_RESPONSE = "clickable.image.response";

	/**
	 * Request parameter for clickable image question id
	 */
	public static final String CLICKABLE_IMAGE_ID = "id";

	/**
	 * Success forward
	 */
	public static final String SUCCESS = "success";

	/**
	 * Action failure forward
	 */
	public static final String FAILURE = "failure";

	/**
	 * Cancel btn forward
	 */
	public static final String CANCEL = "cancel";

	/**
	 * Download forward
	 */
	public static final String DOWNLOAD = "download";

	/**
	 * QB action validate forward
	 */
	public static final String QB_VALIDATE = "validate";

	/**
	 * Forward name used when a question bank is installed; it is not shared with QB_VALIDATE.
	 */
	public static final String QB_INSTALL = "install";

	/**
	 * module edit save action forward
	 */
	public static final String MODULE_SAVE = "save.module";

	/**
	 * Bad request
	 */
	public static final String BAD_REQUEST = "badRequest";

	/**
	 * Home
	 */
	public static final String HOME = "systemHome";

	/**
	 * Close session
	 */
	public static final String CLOSE_SESSION = "closeSession";

	/**
	 * Converter
	 */
	public static final String SYSTEM_CONVERTER = "systemConverter";

	/** Redirect Handler Action */
	public static final String TA_REDIRECT_HANDLER = "modules/ForwardHandlerAction";

	/**
	 * Redirect action name
	 */
	public static final String REDIRECT = "redirect";

	/**
	 * Resource identifier for non-administrator login
	 */
	public static final String TA_RESOURCE = "TA.resource";
	/**
	 * Parameter representing user authorized state
	 */
	public static final String TA_AUTHORIZED = "TA.authorized";

	/**
	 * The name of the redirect uri, for use in module request attributes
	 */
	public static final String REDIRECT_URI = "redirect.uri";

	/**
	 * The name of the error message, for use in module.error request attributes
	 */
	public static final String ERROR_MSG = "error.msg";

	/**
	 * If more than one class name is provided in the redirect uri.
	 */
	public static final String ERROR_MULTIPLE_CLASSNAMES_SPECIFIED = "error.multiple.classnames";

	/*
	 * Logo image information
	 */
	/**
	 * The name of the directory where the logo image for a given VelreNor
	 * instance is saved
	 */
	public static final String LOGO_IMAGE_DIR_NAME = "instance_logo";

	/**
	 * The base filename for the logo image file
	 */
	public static final String LOGO_IMAGE_FILENAME = "logoImg";

}
