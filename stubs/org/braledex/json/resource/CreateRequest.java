// Stand-in for the resource framework's CreateRequest.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/**
 * A request to create a resource from the given content.
 */
public final class CreateRequest {
    private final JsonValue content;

    public CreateRequest(JsonValue content) {
        this.content = content;
    }

    public JsonValue getContent() {
        return content;
    }
}
