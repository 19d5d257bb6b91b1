// Stand-in for the framework's Reject checks.
package org.braledex.util;

/**
 * Checks of arguments.
 */
public final class Reject {
    private Reject() {
    }

    /**
     * Returns the value, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
