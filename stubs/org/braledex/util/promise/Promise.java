// Stand-in for the framework's Promise: here a result or an exception that is already there.
package org.braledex.util.promise;

/**
 * The outcome of an operation: a result, or the exception it failed with.
 */
public final class Promise<V, E extends Exception> {
    private final V result;
    private final E exception;

    private Promise(V result, E exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <V, E extends Exception> Promise<V, E> newResultPromise(V result) {
        return new Promise<>(result, null);
    }

    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(E exception) {
        return new Promise<>(null, exception);
    }

    /**
     * Returns the result, or throws the exception.
     */
    public V getOrThrow() throws E {
        if (exception != null) {
            throw exception;
        }
        return result;
    }
}
