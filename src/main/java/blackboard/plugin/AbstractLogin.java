package blackboard.plugin;

import com.tallezo.velrenor.session.SessionManager;

/**
 * Signs the values exchanged with the Blackboard plug-in with the shared password
 * (BB_TO_VELRENOR_PASSWORD).
 */
public abstract class AbstractLogin extends BlackboardService {

    /**
     * @return Base64(MD5(values concatenated + password)), over ISO-8859-1 bytes
     */
    public static String getSignature(String[] values) {
        return SessionManager.getSignature(values);
    }
}
