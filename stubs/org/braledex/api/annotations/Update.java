// Stand-in for the framework's API description annotation @Update.
package org.braledex.api.annotations;

/**
 * Describes the update operation.
 */
public @interface Update {
    Operation operationDescription();
}
