/*
 * Converts between measurement units, between an epoch birthday and an age in years, and between
 * Android or java.util time and location types and the band library's CalendarDate and
 * LocationFix. Band-side times are whole seconds since the epoch held in an int, and band-side
 * months run 1 to 12 while Calendar months run 0 to 11, so the conversions divide or multiply by
 * 1000 and shift the month by one.
 */
package com.valvator.applications.chronometer;

import android.location.Location;

import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.LocationFix;

import java.util.Calendar;
import java.util.Date;

public final class ChronometerUnitsAndDates {

    /**
     * Each factor pairs with its reciprocal below, e.g. 1 mile is 1.60934 km or 1609.34 m, and 1
     * inch is 2.54 cm.
     */
    public static final float POUNDS_TO_KILOS = .453592f;
    public static final float KILOS_TO_POUNDS = 2.20463f;
    public static final float MILES_TO_KM = 1.60934f;
    public static final float KM_TO_MILES = 0.621371f;
    public static final float MILES_TO_METERS = 1609.34f;
    public static final float METERS_TO_MILES = 0.0006213728f;
    public static final float CM_TO_INCHES = 0.393701f;
    public static final float INCHES_TO_CM = 2.54f;

    /**
     * Counts whole years in the default zone and subtracts one while this year's birthday is still
     * ahead. Example: born 15 June 1990, today 10 June 2024 gives 34, month difference 0, day 15 >
     * 10, so 33.
     */
    public static final int epochToAgeInYears(int birthdayEpoch) {
        long nowMs = System.currentTimeMillis();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMs);
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis((long) birthdayEpoch * 1000);
        int yearDifference = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        int monthDifference = birthday.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        if (monthDifference > 0 || (monthDifference == 0 && birthday.get(Calendar.DATE) > now.get(Calendar.DATE))) {
            yearDifference--;
        }
        return yearDifference;
    }

    /**
     * Moves the current moment back by the age, keeping today's date and time, so
     * epochToAgeInYears of the result returns the same age.
     */
    public static final int ageInYearsToEpoch(int ageInYears) {
        Calendar fakeBirthday = Calendar.getInstance();
        fakeBirthday.add(Calendar.YEAR, -ageInYears);
        return (int) (fakeBirthday.getTimeInMillis() / 1000);
    }

    /**
     * Drops leftover seconds and never wraps hours at 24: 3725 gives 62 minutes and 1 hour, so
     * "1:02".
     */
    public static String secondsToTimeStringHHMM(int seconds) {
        int standardMinutes = seconds / 60;
        int standardHours = standardMinutes / 60;
        return String.format("%d:%02d", standardHours, standardMinutes - standardHours * 60);
    }

    public static LocationFix toABLocation(Location android) {
        if (android == null) {
            return null;
        }
        LocationFix alphaBand = new LocationFix();
        alphaBand.altitudeMeters = android.getAltitude();
        alphaBand.horizontalAccuracy = android.getAccuracy();
        alphaBand.latitudeDegrees = android.getLatitude();
        alphaBand.longitudeDegrees = android.getLongitude();
        // Milliseconds are truncated to whole seconds to fit the band's int timestamp.
        alphaBand.timestamp = (int) (android.getTime() / 1000);
        return alphaBand;
    }

    public static Date toDate(CalendarDate date) {
        Calendar calendar = Calendar.getInstance();
        // Shifts the 1-based band month to Calendar's 0-based month before building the date.
        ChronometerUtils.initCalendar(calendar, date.year, date.month - 1, date.day);
        ChronometerUtils.initCalendarTime(calendar, 0, 0, 0);
        return calendar.getTime();
    }

    public static CalendarDate toABDate(Calendar calendar) {
        CalendarDate alphaBand = new CalendarDate();
        alphaBand.year = calendar.get(Calendar.YEAR);
        // Adds one so the band date gets months 1 to 12.
        alphaBand.month = calendar.get(Calendar.MONTH) + 1;
        alphaBand.day = calendar.get(Calendar.DATE);
        return alphaBand;
    }

    public static CalendarDate toABDate(Date date) {
        // The date is read in the default zone, as Calendar.getInstance supplies.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return toABDate(cal);
    }

}
