/*
 * Formats dates as UTC text with three millisecond digits and parses ISO 8601 text back into zoned
 * date-times and dates. One shared instance serves every caller. Its two formatters are immutable,
 * so concurrent calls need no locking.
 */
package org.braledex.openidm.util;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads and writes ISO 8601 date-times, in UTC.
 */
public final class DateUtil {
    private static final DateUtil DATE_UTIL = new DateUtil();

    /**
     * An Instant has no calendar fields, so the UTC zone is needed for formatting. The pattern
     * always writes three fraction digits and a literal Z, so a whole second still ends in
     * ".000Z".
     */
    private static final DateTimeFormatter UTC_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC);

    private DateUtil() {
    }

    public static DateUtil getDateUtil() {
        return DATE_UTIL;
    }

    /**
     * Formats the date as ISO 8601 in UTC, with milliseconds; null for a null date.
     */
    public String formatDateTimeUTC(Date date) {
        // Date and Instant both hold milliseconds, so nothing of the date is lost here.
        return date == null ? null : UTC_FORMAT.format(date.toInstant());
    }

    /**
     * Returns the date-time that the ISO 8601 text names (UTC when it names no zone), or null when
     * the text is no date-time.
     */
    public ZonedDateTime parseIfDate(String text) {
        try {
            // Only a DateTimeParseException turns into null. A null text returns null without
            // parsing.
            return text == null ? null : ZonedDateTime.parse(text, ISO_FORMAT);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    public Date toDate(ZonedDateTime dateTime) {
        // The zone is dropped and only the instant is kept. Any digits finer than a millisecond
        // are cut off.
        return dateTime == null ? null : Date.from(dateTime.toInstant());
    }
}
