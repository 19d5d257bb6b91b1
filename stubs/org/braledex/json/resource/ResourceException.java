// Stand-in for the resource framework's ResourceException: a failure with its HTTP status code.
package org.braledex.json.resource;

import org.braledex.util.promise.Promise;

/**
 * A failed request, with the HTTP status code that tells of it.
 */
public class ResourceException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public ResourceException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public <V> Promise<V, ResourceException> asPromise() {
        return Promise.newExceptionPromise(this);
    }
}
