package blackboard.plugin;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Shared helpers of the Blackboard plug-in.
 */
public class BBConstants {

    private static final Random RANDOM = new SecureRandom();

    /**
     * @return length random lower-case letters
     */
    public static String makeRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) ('a' + RANDOM.nextInt(26)));
        }
        return sb.toString();
    }
}
