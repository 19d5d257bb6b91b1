// Stand-in for the resource framework's JsonValue: wraps a plain Java value (Map, List, String,
// Number, Boolean or null).
package org.braledex.json;

import java.util.AbstractMap.SimpleEntry;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JSON value, held as the plain Java value it stands for.
 */
public final class JsonValue implements Iterable<JsonValue> {
    private final Object object;

    private JsonValue(Object object) {
        this.object = object;
    }

    /**
     * Wraps a value; a JsonValue comes back as it is.
     */
    public static JsonValue json(Object object) {
        return object instanceof JsonValue ? (JsonValue) object : new JsonValue(object);
    }

    /**
     * Builds a map of the given fields, in order; a null field is skipped.
     */
    @SafeVarargs
    public static Map<String, Object> object(Map.Entry<String, Object>... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : fields) {
            if (field != null) {
                map.put(field.getKey(), field.getValue());
            }
        }
        return map;
    }

    public static Map.Entry<String, Object> field(String key, Object value) {
        return new SimpleEntry<>(key, value instanceof JsonValue ? ((JsonValue) value).object : value);
    }

    public static Map.Entry<String, Object> fieldIfNotNull(String key, Object value) {
        return json(value).isNull() ? null : field(key, value);
    }

    public JsonValue get(String key) {
        return json(isMap() ? ((Map<?, ?>) object).get(key) : null);
    }

    public JsonValue get(JsonPointer pointer) {
        JsonValue value = this;
        for (String token : pointer.tokens) {
            value = value.get(token);
        }
        return value;
    }

    public boolean isDefined(String key) {
        return isMap() && ((Map<?, ?>) object).containsKey(key);
    }

    public boolean isMap() {
        return object instanceof Map;
    }

    public boolean isString() {
        return object instanceof String;
    }

    public boolean isNull() {
        return object == null;
    }

    public int size() {
        return values().size();
    }

    @Override
    public Iterator<JsonValue> iterator() {
        return values().stream().map(JsonValue::json).iterator();
    }

    private Collection<?> values() {
        return isMap() ? ((Map<?, ?>) object).values()
                : object instanceof List ? (List<?>) object : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    public Set<String> keys() {
        return isMap() ? ((Map<String, ?>) object).keySet() : Collections.emptySet();
    }

    public String asString() {
        return (String) object;
    }

    public Integer asInteger() {
        return object == null ? null : ((Number) object).intValue();
    }

    public JsonValue defaultTo(Object value) {
        return isNull() ? json(value) : this;
    }

    public <V> Map<String, V> asMap(Class<V> type) {
        Map<String, V> map = new LinkedHashMap<>();
        ((Map<?, ?>) object).forEach((key, value) -> map.put((String) key, type.cast(value)));
        return map;
    }

    public Object getObject() {
        return object;
    }
}
