// Stand-in for the framework's API description annotation @Queries.
package org.braledex.api.annotations;

/**
 * Describes the queries of a provider's method.
 */
public @interface Queries {
    Query[] value();
}
