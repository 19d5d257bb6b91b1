// Stand-in for the resource framework's SortKey.
package org.braledex.json.resource;

import static org.braledex.json.JsonPointer.ptr;

import org.braledex.json.JsonPointer;

/**
 * A field to sort on, ascending or descending.
 */
public final class SortKey {
    private final JsonPointer field;
    private final boolean ascendingOrder;

    private SortKey(String field, boolean ascendingOrder) {
        this.field = ptr(field);
        this.ascendingOrder = ascendingOrder;
    }

    public static SortKey ascendingOrder(String field) {
        return new SortKey(field, true);
    }

    public static SortKey descendingOrder(String field) {
        return new SortKey(field, false);
    }

    public JsonPointer getField() {
        return field;
    }

    public boolean isAscendingOrder() {
        return ascendingOrder;
    }
}
