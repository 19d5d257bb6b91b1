// Stand-in for the resource framework's InternalServerErrorException.
package org.braledex.json.resource;

/**
 * 500: a failure of the server.
 */
public class InternalServerErrorException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(String message) {
        this(message, null);
    }

    public InternalServerErrorException(String message, Throwable cause) {
        super(500, message, cause);
    }
}
