// Stand-in for the framework's request Context: a chain of contexts, each with its parent.
package org.braledex.services.context;

/**
 * The context of a request, with the context it was made in as its parent.
 */
public class Context {
    private final Context parent;

    public Context(Context parent) {
        this.parent = parent;
    }

    /**
     * Returns the first context of the chain, from this one up, that is of the given type.
     */
    public <T extends Context> T asContext(Class<T> type) {
        for (Context context = this; context != null; context = context.parent) {
            if (type.isInstance(context)) {
                return type.cast(context);
            }
        }
        throw new IllegalStateException("No context of type " + type.getName());
    }
}
