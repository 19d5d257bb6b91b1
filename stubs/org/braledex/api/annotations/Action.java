// Stand-in for the framework's API description annotation @Action.
package org.braledex.api.annotations;

/**
 * Describes an action.
 */
public @interface Action {
    String name();

    Operation operationDescription();

    Schema[] request() default {};

    Schema response();
}
