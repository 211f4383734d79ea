/*
 * Formats a date as the device's date format, a space and its time format, both shown in the given
 * time zone rather than the device's.
 */
package com.wellaren.helper;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatter {

    private DateFormatter() {
    }

    /** The date and the time in the device's formats, in the given zone. */
    public static String format(Context context, Date date, TimeZone timeZone) {
        DateFormat day = android.text.format.DateFormat.getDateFormat(context);
        DateFormat time = android.text.format.DateFormat.getTimeFormat(context);
        day.setTimeZone(timeZone);
        time.setTimeZone(timeZone);
        // Both formatters got the zone above, so the date and time parts agree on it.
        return day.format(date) + " " + time.format(date);
    }
}
