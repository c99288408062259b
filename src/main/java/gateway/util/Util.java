/*
 * Joins int or boolean arrays into comma-separated text with no spaces, e.g. {1,2,3} gives
 * "1,2,3"; an empty array gives "".
 */
package gateway.util;

/**
 * Writes arrays as the comma-separated lists that the question readers split again.
 */
public class Util {

    public static String intArrayToStringList(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // The comma goes before every value but the first, so none trails.
            if (i > 0)
                sb.append(',');
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String booleanArrayToStringList(boolean[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
