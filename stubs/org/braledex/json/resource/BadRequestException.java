// Stand-in for the resource framework's BadRequestException.
package org.braledex.json.resource;

/**
 * 400: a request that is not valid.
 */
public class BadRequestException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        this(message, null);
    }

    public BadRequestException(String message, Throwable cause) {
        super(400, message, cause);
    }
}
