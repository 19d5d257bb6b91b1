// Stand-in for the framework's API description annotation @Read.
package org.braledex.api.annotations;

/**
 * Describes the read operation.
 */
public @interface Read {
    Operation operationDescription();
}
