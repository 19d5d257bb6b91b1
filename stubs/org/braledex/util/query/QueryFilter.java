// Stand-in for the framework's QueryFilter: a tree of filters over fields of type F.
package org.braledex.util.query;

import java.util.List;
import java.util.Objects;

/**
 * A filter: true, false, a comparison (eq, co, sw) or presence of a field, or an and, or, not of
 * other filters.
 */
public final class QueryFilter<F> {
    private final String operator;
    private final F field;
    private final Object value;
    private final List<QueryFilter<F>> subFilters;

    private QueryFilter(String operator, F field, Object value, List<QueryFilter<F>> subFilters) {
        this.operator = operator;
        this.field = field;
        this.value = value;
        this.subFilters = subFilters;
    }

    public static <F> QueryFilter<F> alwaysTrue() {
        return new QueryFilter<>("true", null, true, List.of());
    }

    public static <F> QueryFilter<F> alwaysFalse() {
        return new QueryFilter<>("false", null, false, List.of());
    }

    /**
     * A comparison of the field with the value: "eq", "co" (contains) or "sw" (starts with).
     */
    public static <F> QueryFilter<F> comparison(String operator, F field, Object value) {
        return new QueryFilter<>(operator, field, value, List.of());
    }

    public static <F> QueryFilter<F> present(F field) {
        return new QueryFilter<>("pr", field, null, List.of());
    }

    public static <F> QueryFilter<F> and(List<QueryFilter<F>> subFilters) {
        return new QueryFilter<>("and", null, null, subFilters);
    }

    public static <F> QueryFilter<F> or(List<QueryFilter<F>> subFilters) {
        return new QueryFilter<>("or", null, null, subFilters);
    }

    public static <F> QueryFilter<F> not(QueryFilter<F> subFilter) {
        return new QueryFilter<>("not", null, null, List.of(subFilter));
    }

    public <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P parameter) {
        switch (operator) {
        case "true":
        case "false":
            return visitor.visitBooleanLiteralFilter(parameter, (Boolean) value);
        case "pr":
            return visitor.visitPresentFilter(parameter, field);
        case "and":
            return visitor.visitAndFilter(parameter, subFilters);
        case "or":
            return visitor.visitOrFilter(parameter, subFilters);
        case "not":
            return visitor.visitNotFilter(parameter, subFilters.get(0));
        default:
            return visitor.visitComparisonFilter(parameter, field, operator, value);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof QueryFilter)) {
            return false;
        }
        QueryFilter<?> filter = (QueryFilter<?>) other;
        return operator.equals(filter.operator) && Objects.equals(field, filter.field)
                && Objects.equals(value, filter.value) && subFilters.equals(filter.subFilters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, field, value, subFilters);
    }
}
