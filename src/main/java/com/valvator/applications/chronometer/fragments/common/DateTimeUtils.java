/*
 * Static helpers that parse a date-time string with one SimpleDateFormat pattern and render it
 * either in a second pattern or as a span relative to now. Both build their formatters with
 * Locale.US, print the stack trace of a ParseException and return an empty string in that case.
 */
package com.valvator.applications.chronometer.fragments.common;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    /**
     * Both pattern arguments are SimpleDateFormat patterns. For example, "14:05" read with "HH:mm"
     * and written with "hh:mm a" gives "02:05 PM"; input that does not match the first pattern
     * leaves the result as "".
     */
    public static String parseDateTime(String inputDateTime, String availableTimeZone, String expectedOutputZone) {
        SimpleDateFormat availableTimeZoneSDF = new SimpleDateFormat(availableTimeZone, Locale.US);
        String previousActivitiesFormatted = "";
        Date value;
        try {
            value = availableTimeZoneSDF.parse(inputDateTime);
            SimpleDateFormat dt2 = new SimpleDateFormat(expectedOutputZone, Locale.US);
            previousActivitiesFormatted = dt2.format(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return previousActivitiesFormatted;
    }

    public static String getRelativeTimeSpan(String inputDateTime, String availableTimeZone) {
        SimpleDateFormat availableTimeZoneSDF = new SimpleDateFormat(availableTimeZone, Locale.US);
        CharSequence timeSpanString;
        Date value;
        try {
            value = availableTimeZoneSDF.parse(inputDateTime);
            // Android DateUtils measures the parsed instant against the current time, so the text
            // changes depending on when this is called.
            timeSpanString = DateUtils.getRelativeTimeSpanString(value.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return timeSpanString.toString();
    }
}
