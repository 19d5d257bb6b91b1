/*
 * Reads a stream's entire contents as UTF-8 text.
 */
package org.braledex.openidm.util;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files and streams.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String readStream(InputStream stream) throws IOException {
        // The stream is not closed here, so closing it stays with the caller.
        return new String(stream.readAllBytes(), UTF_8);
    }
}
