package gateway;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;

/**
 * Secrets of the gateway kept in the system properties.
 */
public class SecureModule {

    /** The system property SUPER_USER_PASSWORD; null when none is set. */
    public static String getSuperUserPassword() {
        return VelreNorSystemConfiguration.getProperty("SUPER_USER_PASSWORD");
    }
}
