// Stand-in for the framework's API description annotation @Delete.
package org.braledex.api.annotations;

/**
 * Describes the delete operation.
 */
public @interface Delete {
    Operation operationDescription();
}
