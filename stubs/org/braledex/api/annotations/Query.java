// Stand-in for the framework's API description annotation @Query.
package org.braledex.api.annotations;

import org.braledex.api.enums.PagingMode;
import org.braledex.api.enums.QueryType;

/**
 * Describes a query.
 */
public @interface Query {
    Operation operationDescription();

    QueryType type();

    String id() default "";

    PagingMode[] pagingModes() default {};
}
