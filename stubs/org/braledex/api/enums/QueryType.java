// Stand-in for the framework's API description enum QueryType.
package org.braledex.api.enums;

/**
 * How a query is named.
 */
public enum QueryType {
    ID, FILTER
}
