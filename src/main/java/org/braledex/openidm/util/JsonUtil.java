/*
 * Bridges JSON text and JsonValue through one shared Jackson mapper, and builds multi-key
 * comparators for sorting JsonValue results in memory. Both conversions turn Jackson's checked
 * errors into UncheckedIOException. Sorting reads each key's field from the value and compares the
 * raw objects with compareValues.
 */
package org.braledex.openidm.util;

import static org.braledex.json.JsonValue.json;

import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.SortKey;

/**
 * Converts between JSON text and {@link JsonValue}s, and sorts them.
 */
public final class JsonUtil {
    /**
     * Shared by both conversions. The mapper is not reconfigured after construction, so sharing it
     * across threads holds.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    public static String writeValueAsString(JsonValue value) {
        try {
            // The wrapped Java object (maps, lists, strings, numbers) is what gets serialized.
            return MAPPER.writeValueAsString(value.getObject());
        } catch (JsonProcessingException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static JsonValue parseStringified(String text) {
        try {
            // Reading as Object yields plain maps, lists, strings, numbers, booleans or null,
            // which json() then wraps.
            return json(MAPPER.readValue(text, Object.class));
        } catch (JsonProcessingException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Compares values by each sort key's field in turn: numbers as numbers, other values as text,
     * a missing or null value first; a descending key reverses its order.
     */
    public static Comparator<JsonValue> getComparator(List<SortKey> sortKeys) {
        // This starts as all-equal, so an empty key list leaves the order untouched. Each key only
        // breaks the ties left by the keys before it.
        Comparator<JsonValue> comparator = (first, second) -> 0;
        for (SortKey sortKey : sortKeys) {
            Comparator<JsonValue> byKey = Comparator.comparing(value -> value.get(sortKey.getField()).getObject(),
                    Comparator.nullsFirst(JsonUtil::compareValues));
            // Reversing the whole key comparator also moves missing values last. For keys retries
            // and -dueDate, values with equal retries are ordered by latest due date first.
            comparator = comparator.thenComparing(sortKey.isAscendingOrder() ? byKey : byKey.reversed());
        }
        return comparator;
    }

    private static int compareValues(Object first, Object second) {
        if (first instanceof Number && second instanceof Number) {
            // Comparing as doubles makes Integer 2 and Double 2.0 equal.
            return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
        }
        // When the types are mixed, both sides are compared as text. For example, Integer 10 and
        // String "9" compare as "10" against "9", so 10 comes first.
        return first.toString().compareTo(second.toString());
    }
}
