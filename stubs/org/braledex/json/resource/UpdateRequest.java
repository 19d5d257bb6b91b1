// Stand-in for the resource framework's UpdateRequest.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/**
 * A request to update a resource from the given content.
 */
public final class UpdateRequest {
    private final JsonValue content;

    public UpdateRequest(JsonValue content) {
        this.content = content;
    }

    public JsonValue getContent() {
        return content;
    }
}
