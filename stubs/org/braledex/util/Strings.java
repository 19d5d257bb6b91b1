// Stand-in for the framework's Strings helpers.
package org.braledex.util;

/**
 * String helpers.
 */
public final class Strings {
    private Strings() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
