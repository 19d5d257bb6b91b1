// Stand-in for the framework's API description enum PagingMode.
package org.braledex.api.enums;

/**
 * How a query's results are paged.
 */
public enum PagingMode {
    OFFSET
}
