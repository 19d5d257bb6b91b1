// Stand-in for the framework's API description annotation @CollectionProvider.
package org.braledex.api.annotations;

/**
 * Describes a collection resource provider.
 */
public @interface CollectionProvider {
    Handler details();
}
