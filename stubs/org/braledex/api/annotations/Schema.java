// Stand-in for the framework's API description annotation @Schema.
package org.braledex.api.annotations;

/**
 * Names the type whose fields make up a schema.
 */
public @interface Schema {
    Class<?> fromType();
}
