// Stand-in for the framework's API description annotation @Parameter.
package org.braledex.api.annotations;

import org.braledex.api.enums.ParameterSource;

/**
 * Describes a parameter of an operation.
 */
public @interface Parameter {
    String name();

    String type();

    String description();

    ParameterSource source();

    boolean required();

    String defaultValue() default "";

    String[] enumValues() default {};

    String[] enumTitles() default {};
}
