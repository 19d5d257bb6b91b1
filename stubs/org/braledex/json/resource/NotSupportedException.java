// Stand-in for the resource framework's NotSupportedException.
package org.braledex.json.resource;

/**
 * 501: an operation that the resource does not serve.
 */
public class NotSupportedException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        this(message, null);
    }

    public NotSupportedException(String message, Throwable cause) {
        super(501, message, cause);
    }
}
