// Stand-in for the resource framework's ActionResponse.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;

/**
 * The result of an action.
 */
public final class ActionResponse {
    private final JsonValue content;

    ActionResponse(JsonValue content) {
        this.content = content;
    }

    public JsonValue getJsonContent() {
        return content;
    }

    public Promise<ActionResponse, ResourceException> asPromise() {
        return Promise.newResultPromise(this);
    }
}
