package com.tallezo.velrenor.qbeditor.hints.struts;

import java.util.Properties;

/**
 * Moves and removes the hints held in question fields, where hint n is the key hint.n with its
 * .name, .description, .penalty and .modified keys.
 */
public class HintUtility {

    private static final String[] SUFFIXES = { "", ".name", ".description", ".penalty", ".modified" };

    /**
     * Copies hint from to position to (position to is replaced; hint from stays).
     */
    public static void transferHintsInFields(Properties fields, int to, int from) {
        for (String suffix : SUFFIXES) {
            String value = fields.getProperty("hint." + from + suffix);
            if (value == null) {
                fields.remove("hint." + to + suffix);
            } else {
                fields.put("hint." + to + suffix, value);
            }
        }
    }

    public static void removeHintFromFields(Properties fields, int n) {
        for (String suffix : SUFFIXES) {
            fields.remove("hint." + n + suffix);
        }
    }
}
