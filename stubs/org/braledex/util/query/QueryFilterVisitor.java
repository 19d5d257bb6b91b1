// Stand-in for the framework's visitor of QueryFilters.
package org.braledex.util.query;

import java.util.List;

/**
 * Visits a QueryFilter with a parameter of type P and gives a result of type R.
 */
public interface QueryFilterVisitor<R, P, F> {
    R visitBooleanLiteralFilter(P parameter, boolean value);

    /**
     * A comparison: "eq", "co" or "sw".
     */
    R visitComparisonFilter(P parameter, F field, String operator, Object value);

    R visitPresentFilter(P parameter, F field);

    R visitAndFilter(P parameter, List<QueryFilter<F>> subFilters);

    R visitOrFilter(P parameter, List<QueryFilter<F>> subFilters);

    R visitNotFilter(P parameter, QueryFilter<F> subFilter);
}
