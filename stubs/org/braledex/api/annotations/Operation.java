// Stand-in for the framework's API description annotation @Operation.
package org.braledex.api.annotations;

/**
 * Describes an operation: what it does, its parameters and its errors.
 */
public @interface Operation {
    String description();

    Parameter[] parameters() default {};

    String[] errorRefs();
}
