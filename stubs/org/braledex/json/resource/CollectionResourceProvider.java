// Stand-in for the resource framework's CollectionResourceProvider.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A collection of resources; an operation that a provider leaves out is not supported (501).
 */
public interface CollectionResourceProvider {

    default Promise<ActionResponse, ResourceException> actionCollection(Context context, ActionRequest request) {
        return notSupported();
    }

    default Promise<ActionResponse, ResourceException> actionInstance(Context context, String resourceId,
            ActionRequest request) {
        return notSupported();
    }

    default Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        return notSupported();
    }

    default Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId,
            DeleteRequest request) {
        return notSupported();
    }

    default Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return notSupported();
    }

    default Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
            ReadRequest request) {
        return notSupported();
    }

    default Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
            UpdateRequest request) {
        return notSupported();
    }

    private static <V> Promise<V, ResourceException> notSupported() {
        return new NotSupportedException("Operation not supported").asPromise();
    }
}
