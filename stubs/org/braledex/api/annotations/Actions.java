// Stand-in for the framework's API description annotation @Actions.
package org.braledex.api.annotations;

/**
 * Describes the actions of a provider's method.
 */
public @interface Actions {
    Action[] value();
}
