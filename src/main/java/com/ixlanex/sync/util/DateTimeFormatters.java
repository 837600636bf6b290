package com.ixlanex.sync.util;

import java.text.DateFormat;

/**
 * Formats for the time and the date shown to the user. DateFormat is not thread safe, so each call
 * returns a new one.
 */
public class DateTimeFormatters {

    public static DateFormat getTimeOnlyFormat() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    public static DateFormat getDateOnlyFormat() {
        return DateFormat.getDateInstance(DateFormat.SHORT);
    }
}
