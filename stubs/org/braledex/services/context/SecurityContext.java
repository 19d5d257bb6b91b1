// Stand-in for the framework's SecurityContext; the host fills it in from the request's credentials.
package org.braledex.services.context;

/**
 * The context that names who made the request.
 */
public final class SecurityContext extends Context {
    private final String authenticationId;

    public SecurityContext(Context parent, String authenticationId) {
        super(parent);
        this.authenticationId = authenticationId;
    }

    public String getAuthenticationId() {
        return authenticationId;
    }
}
