// Stand-in for the resource framework's DeleteRequest.
package org.braledex.json.resource;

/**
 * A request to delete a resource; the resource id is passed beside it.
 */
public final class DeleteRequest {
}
