// Stand-in for the resource framework's NotFoundException.
package org.braledex.json.resource;

/**
 * 404: a resource that does not exist.
 */
public class NotFoundException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        this(message, null);
    }

    public NotFoundException(String message, Throwable cause) {
        super(404, message, cause);
    }
}
