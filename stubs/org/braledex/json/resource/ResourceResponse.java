// Stand-in for the resource framework's ResourceResponse.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;

/**
 * A resource; its id and revision stand in its content too, which is all the host writes.
 */
public final class ResourceResponse {
    private final JsonValue content;

    ResourceResponse(JsonValue content) {
        this.content = content;
    }

    public JsonValue getContent() {
        return content;
    }

    public Promise<ResourceResponse, ResourceException> asPromise() {
        return Promise.newResultPromise(this);
    }
}
