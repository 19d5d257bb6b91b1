// Stand-in for the framework's API description enum ParameterSource.
package org.braledex.api.enums;

/**
 * Where a parameter is read from.
 */
public enum ParameterSource {
    ADDITIONAL
}
