// Stand-in for the resource framework's CountPolicy.
package org.braledex.json.resource;

/**
 * How the total of a query's results is counted.
 */
public enum CountPolicy {
    EXACT
}
