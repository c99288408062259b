package blackboard.plugin;

import edu15.Properties;

import java.security.MessageDigest;

import server.Base64;

/**
 * Signs the values exchanged with the Blackboard plug-in with the shared password
 * (BB_TO_VELRENOR_PASSWORD).
 */
public abstract class AbstractLogin extends BlackboardService {

    /**
     * @return Base64(MD5(values concatenated + password)), over ISO-8859-1 bytes
     */
    public static String getSignature(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value);
        }
        sb.append(Properties.BB_TO_EDU_PASSWORD);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return Base64.encode(md.digest(sb.toString().getBytes("ISO-8859-1")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
