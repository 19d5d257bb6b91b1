// Stand-in for the framework's JsonValueFilterVisitor: evaluates a filter against a JsonValue.
package org.braledex.util.query;

import java.math.BigDecimal;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/**
 * Tells whether a JsonValue matches a filter.
 */
public final class JsonValueFilterVisitor implements QueryFilterVisitor<Boolean, JsonValue, JsonPointer> {
    private static final JsonValueFilterVisitor INSTANCE = new JsonValueFilterVisitor();

    private JsonValueFilterVisitor() {
    }

    public static JsonValueFilterVisitor jsonValueFilterVisitor() {
        return INSTANCE;
    }

    @Override
    public Boolean visitBooleanLiteralFilter(JsonValue value, boolean literal) {
        return literal;
    }

    @Override
    public Boolean visitComparisonFilter(JsonValue value, JsonPointer field, String operator, Object operand) {
        Object actual = value.get(field).getObject();
        if (actual == null || operand == null) {
            return false;
        }
        switch (operator) {
        case "eq":
            return actual instanceof Number && operand instanceof Number
                    ? new BigDecimal(actual.toString()).compareTo(new BigDecimal(operand.toString())) == 0
                    : actual.equals(operand);
        case "co":
            return actual.toString().contains(operand.toString());
        default:
            return actual.toString().startsWith(operand.toString());
        }
    }

    @Override
    public Boolean visitPresentFilter(JsonValue value, JsonPointer field) {
        return !value.get(field).isNull();
    }

    @Override
    public Boolean visitAndFilter(JsonValue value, List<QueryFilter<JsonPointer>> subFilters) {
        return subFilters.stream().allMatch(filter -> filter.accept(this, value));
    }

    @Override
    public Boolean visitOrFilter(JsonValue value, List<QueryFilter<JsonPointer>> subFilters) {
        return subFilters.stream().anyMatch(filter -> filter.accept(this, value));
    }

    @Override
    public Boolean visitNotFilter(JsonValue value, QueryFilter<JsonPointer> subFilter) {
        return !subFilter.accept(this, value);
    }
}
