// Stand-in for the resource framework's QueryResourceHandler.
package org.braledex.json.resource;

/**
 * Receives each resource that a query finds.
 */
public interface QueryResourceHandler {
    void handleResource(ResourceResponse resource);
}
