/*
 * Shared helpers for the workflow resources. They turn a query request's paging into a Flowable
 * list page, and they map exceptions onto resource errors carrying HTTP status codes.
 */
package org.braledex.openidm.workflow.activiti.impl;

import java.util.List;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.Query;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ResourceException;

/**
 * Helpers shared by the workflow resource providers.
 */
public final class ActivitiUtil {

    private ActivitiUtil() {
    }

    /**
     * Returns the page of the query's results that the request's offset and page size name; a
     * page size below 1 gives every result from the offset.
     */
    public static <U> List<U> getListPage(Query<?, U> query, QueryRequest request) {
        // Integer.MAX_VALUE stands for no limit. For example, a page size of 0 with offset 5 calls
        // listPage(5, Integer.MAX_VALUE).
        int pageSize = request.getPageSize() < 1 ? Integer.MAX_VALUE : request.getPageSize();
        return query.listPage(request.getPagedResultsOffset(), pageSize);
    }

    /**
     * Converts an exception into a {@link ResourceException}: a bad argument gives a 400, any
     * other failure a 500.
     */
    public static ResourceException toResourceException(Exception ex) {
        // A ResourceException is returned as it is, so its own code (such as 404) survives. This
        // check must come first.
        if (ex instanceof ResourceException) {
            return (ResourceException) ex;
        } else if (ex instanceof IllegalArgumentException || ex instanceof FlowableIllegalArgumentException) {
            return new BadRequestException(ex.getMessage(), ex);
        }
        return new InternalServerErrorException(ex.getMessage(), ex);
    }
}
