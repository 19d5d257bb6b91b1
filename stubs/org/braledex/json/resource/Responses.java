// Stand-in for the resource framework's Responses factory.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/**
 * Creates responses.
 */
public final class Responses {
    private Responses() {
    }

    public static ActionResponse newActionResponse(JsonValue content) {
        return new ActionResponse(content);
    }

    /**
     * The id and revision arguments are dropped here and only the content is kept, unlike the
     * framework's response, which holds id and revision apart from the content, so a caller must
     * also put them in the content.
     */
    public static ResourceResponse newResourceResponse(String id, String revision, JsonValue content) {
        return new ResourceResponse(content);
    }

    /**
     * A query response with no cookie and no count.
     */
    public static QueryResponse newQueryResponse() {
        return new QueryResponse(null, -1);
    }

    public static QueryResponse newQueryResponse(String pagedResultsCookie, CountPolicy totalPagedResultsPolicy,
            int totalPagedResults) {
        return new QueryResponse(pagedResultsCookie, totalPagedResults);
    }
}
