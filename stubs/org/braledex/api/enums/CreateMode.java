// Stand-in for the framework's API description enum CreateMode.
package org.braledex.api.enums;

/**
 * How a created resource gets its id.
 */
public enum CreateMode {
    ID_FROM_SERVER
}
