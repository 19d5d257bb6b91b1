// Stand-in for the resource framework's QueryRequest; the Router fills it in.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.util.query.QueryFilter;

/**
 * A request to query a collection, by query id or query filter, with sorting, paging and fields.
 */
public final class QueryRequest {
    String queryId;
    QueryFilter<JsonPointer> queryFilter;
    final List<SortKey> sortKeys = new ArrayList<>();
    final List<JsonPointer> fields = new ArrayList<>();
    int pageSize;
    int pagedResultsOffset;
    String pagedResultsCookie;
    final Map<String, String> additionalParameters = new LinkedHashMap<>();

    public String getQueryId() {
        return queryId;
    }

    public QueryFilter<JsonPointer> getQueryFilter() {
        return queryFilter;
    }

    public List<SortKey> getSortKeys() {
        return sortKeys;
    }

    public List<JsonPointer> getFields() {
        return fields;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPagedResultsOffset() {
        return pagedResultsOffset;
    }

    public String getPagedResultsCookie() {
        return pagedResultsCookie;
    }

    public Map<String, String> getAdditionalParameters() {
        return additionalParameters;
    }
}
