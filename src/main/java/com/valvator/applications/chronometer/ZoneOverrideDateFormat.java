/*
 * SimpleDateFormat whose setTimeZone only sets the zone on the inherited protected calendar,
 * without calling the superclass method.
 */
package com.valvator.applications.chronometer;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ZoneOverrideDateFormat extends SimpleDateFormat {

    public ZoneOverrideDateFormat(String format) {
        super(format);
    }

    public ZoneOverrideDateFormat(String format, Locale locale) {
        super(format, locale);
    }

    @Override
    public void setTimeZone(TimeZone zone) {
        calendar.setTimeZone(zone);
    }

}
