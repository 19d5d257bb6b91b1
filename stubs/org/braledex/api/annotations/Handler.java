// Stand-in for the framework's API description annotation @Handler.
package org.braledex.api.annotations;

/**
 * Describes the handler of a resource.
 */
public @interface Handler {
    String id();

    String title();

    String description();

    boolean mvccSupported();

    Schema resourceSchema();
}
