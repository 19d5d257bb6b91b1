// Stand-in for the resource framework's JSON pointer: a path of field names into a JsonValue.
package org.braledex.json;

import java.util.Arrays;
import java.util.List;

/**
 * A path of field names, written as "/a/b".
 */
public final class JsonPointer {
    final List<String> tokens;

    private JsonPointer(String path) {
        tokens = Arrays.stream(path.split("/")).filter(token -> !token.isEmpty()).toList();
    }

    /**
     * Returns the pointer that the path names; "a" and "/a" name the same field.
     */
    public static JsonPointer ptr(String path) {
        return new JsonPointer(path);
    }

    public boolean isEmpty() {
        return tokens.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JsonPointer && tokens.equals(((JsonPointer) other).tokens);
    }

    @Override
    public int hashCode() {
        return tokens.hashCode();
    }

    @Override
    public String toString() {
        return tokens.isEmpty() ? "" : "/" + String.join("/", tokens);
    }
}
