// Stand-in for the resource framework's ActionRequest.
package org.braledex.json.resource;

import java.util.Map;

import org.braledex.json.JsonValue;

/**
 * A request to perform an action, with its content and additional parameters.
 */
public final class ActionRequest {
    private final String action;
    private final JsonValue content;
    private final Map<String, String> additionalParameters;

    public ActionRequest(String action, JsonValue content, Map<String, String> additionalParameters) {
        this.action = action;
        this.content = content;
        this.additionalParameters = additionalParameters;
    }

    public String getAction() {
        return action;
    }

    public JsonValue getContent() {
        return content;
    }

    public String getAdditionalParameter(String name) {
        return additionalParameters.get(name);
    }
}
