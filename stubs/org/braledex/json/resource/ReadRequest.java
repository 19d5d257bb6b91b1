// Stand-in for the resource framework's ReadRequest.
package org.braledex.json.resource;

/**
 * A request to read a resource; the resource id is passed beside it.
 */
public final class ReadRequest {
}
