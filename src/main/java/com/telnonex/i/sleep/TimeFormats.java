/*
 * Static helpers convert between 12-hour and 24-hour clock hours and between seconds and minutes.
 * Three small formatters turn Numbers into display text, and each returns an empty string for
 * anything that is not a Number.
 */
package com.telnonex.i.sleep;

import java.util.Locale;

public class TimeFormats {
    static final int kPM = 1;
    static final int kAM = 0;
    
    /**
     * Hours 1 to 12 come back unchanged, hour 0 becomes 12, and hours 13 to 23 drop by 12, so 15
     * becomes 3.
     */
    static int twelveHourFromTwentyFourHour(int nHours) {
    	if (nHours == 0)
    		nHours = 12;
    	else if (nHours < 12)
    		nHours = nHours % 12;
    	else if (nHours > 12)
    		nHours = nHours - 12;
    	return nHours;
    }

    static int minutesFromSeconds(int totalseconds) {
    	// Rounds to the nearest minute, so 90 s gives 1.5, which becomes 2.
    	return Math.round((float)totalseconds/60);
    }
    
    static int secondsFromMinutes(int totalMinutes) {
    	return totalMinutes * 60;
    }
    
    /**
     * Only 12 AM changes to 0, and PM hours below 12 gain 12, so 3 PM becomes 15.
     */
    static int twentyFourHourFromTwelveHour(int nHours, int pmOrAm) {
    	if ( pmOrAm == kAM && nHours == 12 )
    		nHours = 0;
    	else if ( pmOrAm == kPM && nHours < 12 )
    		nHours = nHours + 12;
    	return nHours;
    }
    
    public static class DurationFormatter {
        public String format(Object o) {
            if (o instanceof Number) {
                // The value is taken as seconds and rounded to minutes. For example, 5430 s
                // becomes 91 minutes, which prints as "1 hour 31 minutes".
                int totalMinutes = minutesFromSeconds(((Number) o).intValue());
                int hh = totalMinutes / 60;
                int mm = totalMinutes - (60 * hh);
                if (hh > 0) {
                	if (mm > 0)
                		return String.format(java.util.Locale.US, "%d %s %d %s", hh, hh > 1 ? "hours":"hour",mm, mm > 1 ? "minutes":"minute");
                	else
                		return String.format(java.util.Locale.US, "%d %s", hh, hh > 1 ? "hours":"hour");
                } else if (mm > 0)
            		return String.format(java.util.Locale.US, "%d %s", mm, mm > 1 ? "minutes":"minute");
            }
            // Also returned when the rounded duration is zero minutes.
            return "";
        }
    }

    /**
     * Adds US thousands separators, so 1234567 prints as "1,234,567".
     */
    public static class GroupedNumberFormatter {
        public String format(Object o) {
            if (o instanceof Number)
                return String.format(java.util.Locale.US, "%,d", ((Number) o).longValue());
            return "";
        }
    }

    /**
     * Prints the integer value followed by a percent sign, so 42 gives "42%".
     */
    public static class PercentFormatter {
        public String format(Object o) {
            if (o instanceof Number)
                return String.format("%d%%", ((Number) o).intValue());
            return "";
        }
    }

}
