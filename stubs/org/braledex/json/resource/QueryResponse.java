// Stand-in for the resource framework's QueryResponse.
package org.braledex.json.resource;

import org.braledex.util.promise.Promise;

/**
 * The end of a query: the cookie of the next page, if any, and the total, or -1 when not counted.
 */
public final class QueryResponse {
    private final String pagedResultsCookie;
    private final int totalPagedResults;

    QueryResponse(String pagedResultsCookie, int totalPagedResults) {
        this.pagedResultsCookie = pagedResultsCookie;
        this.totalPagedResults = totalPagedResults;
    }

    public String getPagedResultsCookie() {
        return pagedResultsCookie;
    }

    public int getTotalPagedResults() {
        return totalPagedResults;
    }

    public Promise<QueryResponse, ResourceException> asPromise() {
        return Promise.newResultPromise(this);
    }
}
