/*
 * Formats durations, dates, distances, speeds and sizes as display strings, and gathers small
 * static helpers for numbers, colors, arrays, dates, files, zip archives, email and views. Most of
 * the formatters go through formatNoThrow, so a bad pattern yields a marker string instead of an
 * exception. interpolateColor shares two scratch buffers and is synchronized because of them.
 * findNextAlarmIndex calls findNextAlarmIndexR once per day it examines, and each call reads the
 * alarm set from the database. The two email methods build the same send intent with a
 * FileProvider attachment.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.telnonex.band.Alarm;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Simple collection of useful conversion functions
 * <p>
 */
public class ChronometerUtils {

    public final static int MIN_PASSWORD_CHARS = 8;

    /**
     * Unit factors for metric and imperial conversion; INCHES_PER_CM is the reciprocal of
     * CM_PER_INCH and POUNDS_PER_GRAM is the reciprocal of GRAMS_PER_POUND.
     */
    public final static float INCHES_PER_CM = 0.39370078f;
    public final static float CM_PER_INCH = 2.54f;
    public final static float POUNDS_PER_GRAM = 0.0022046245f;
    public final static float GRAMS_PER_POUND = 453.592f;
    public final static float METERS_PER_MILE = 1609.34f;
    public final static float FEET_PER_METER = 3.28084f;
    public final static char DEGREE_CHAR = (char) 0x00B0;

    /**
     * Splits a duration into seconds, minutes and hours, dropping any fraction, and hours are not
     * capped. For example 3725.9 gives a total of 3725, which is 62 minutes and 1 hour, so the
     * array becomes {5, 2, 1}. The caller must supply an array of at least three ints.
     */
    public static void parseSeconds(double seconds, int[] hhmmss)
    {
        long total = (long)seconds;
        long minutes = total / 60;
        long hours = minutes / 60;
        hhmmss[0] = (int)(total - (minutes * 60));          // seconds
        hhmmss[1] = (int)(minutes - (hours * 60));          // minutes
        hhmmss[2] = (int)(hours);                           // hours
    }

    public static String getDurationString(final double seconds)
    {
        int hhmmss[] = new int[3];
        parseSeconds(seconds, hhmmss);
        // Ten hours or more collapses to a fixed cap string, and under an hour the hour field is
        // left out, so 3725 shows as 1:02:05 and 125 shows as 2:05.
        if(hhmmss[2] >= 10)                         // we dont want to show more than 10 hrs
            return "10:00:00+";
        if(hhmmss[2] > 0)
            return formatNoThrow("%d:%02d:%02d", hhmmss[2], hhmmss[1], hhmmss[0]);
        return formatNoThrow("%d:%02d", hhmmss[1], hhmmss[0]);
    }

    public static String getDurationStringHHMM(final int totalMinutes)
    {
        int hhmmss[] = new int[3];
        // Reuses the seconds splitter by scaling minutes up to seconds, so 135 minutes gives 2:15;
        // hours are not capped here.
        parseSeconds(totalMinutes * 60, hhmmss);
        return formatNoThrow("%d:%02d", hhmmss[2], hhmmss[1]);
    }

    public static String getDateTimeString(final double secondsSinceEpoch)
    {
        final DateFormat fmt = DateFormat.getInstance();
        // The cast to long happens before the multiply by 1000, so fractional seconds are dropped;
        // the output follows the default locale and time zone, as in the two methods below.
        return fmt.format(new Date((long)secondsSinceEpoch * 1000));
    }

    public static String getDateString(final double secondsSinceEpoch)
    {
        final DateFormat fmt = DateFormat.getDateInstance(DateFormat.SHORT);
        return fmt.format(new Date((long)secondsSinceEpoch * 1000));
    }

    public static String getTimeString(final double secondsSinceEpoch)
    {
        final DateFormat fmt = DateFormat.getTimeInstance(DateFormat.SHORT);
        return fmt.format(new Date((long)secondsSinceEpoch * 1000));
    }

    public static String getGPSSignalStrengthString(final double dbs)
    {
        return formatNoThrow("%.2f", dbs);
    }

    public static String getSpeedString(final double metersPerSec)
    {
        // The factor 2.23694 converts meters per second to miles per hour, so 3 m/s prints as 3.0
        // m/sec (6.7 mph).
        final double milesPerHour = 2.23694 * metersPerSec;
        return formatNoThrow("%02.1f m/sec (%02.1f mph)", metersPerSec, milesPerHour);
    }

    public static String getCadenceString(final long stepsPerMin)
    {
        return formatNoThrow("%d steps/min", stepsPerMin);
    }

    public static String getDegreesString(final double degrees)
    {
        return formatNoThrow("%.4f%c", degrees, DEGREE_CHAR);
    }

    public static String getMetersString(final double meters)
    {
        // The value is truncated toward zero, so 12.9 prints as 12 meters.
        return formatNoThrow("%d meters", (long)meters);
    }

    public static String getElevationString(final long meters)
    {
        // Any value below -1000 is shown as 0m.
        return (meters < -1000 ? 0 : meters) + "m";
    }

    public static String getPaceStringMinsPerMile(final double secondsPerMile)
    {
        // Rounds to whole seconds before splitting, so 485.6 becomes 486 and prints as 08'06".
        final int seconds = (int)Math.round(secondsPerMile);
        final int mins = seconds / 60;
        return formatNoThrow("%02d'%02d\"", mins, seconds - (mins * 60));
    }

    public static String getKilobytesString(final double bytes)
    {
        // Uses decimal kilobytes, so 1536 bytes prints as 1.5 KB.
        final float kb = (float)(bytes / 1000.0);
        return formatNoThrow("%.1f KB", kb);
    }

    public static String getKiloCaloriesString(final int cals)
    {
        // Integer division by 1000 truncates, so 2500 becomes 2 calories.
        final int kcals = cals / 1000;
        return kcals + " calories";
    }

    /**
     * Uses the default locale, so decimal separators follow the device. Any exception from
     * String.format is printed and replaced by a fixed marker string.
     */
    public static String formatNoThrow(final String format, final Object... args)
    {
        try {
            return String.format(format, args);
        }
        catch(final Exception ex) {
            ex.printStackTrace();
        }
        return "*** Formatting error ***";
    }

    /**
     * Returns the first argument with the smallest doubleValue, and ties keep the earliest one. At
     * least one argument is required because args[0] seeds the result.
     */
    public static <T extends Number> T min(final T... args)
    {
        Number ret = args[0];
        double m = Double.MAX_VALUE;
        for(final Number v : args) {
            if(v.doubleValue() < m) {
                ret = v;
                m = v.doubleValue();
            }
        }
        return (T)ret;
    }

    /**
     * Mirrors min: the first argument with the largest doubleValue wins, and ties keep the
     * earliest one.
     */
    public static <T extends Number> T max(final T... args)
    {
        Number ret = args[0];
        double m = -Double.MAX_VALUE;
        for(final Number v : args) {
            if(v.doubleValue() > m) {
                ret = v;
                m = v.doubleValue();
            }
        }
        return (T)ret;
    }

    /**
     * Copies src into the start of dst. dst must hold at least src.length elements, and any later
     * elements are left unchanged.
     */
    public static <T> void initArr(final T[] dst, final T... src)
    {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    public static void initArr(final float[] dst, final float... src)
    {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    public static void initArr(final double[] dst, final double... src)
    {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /**
     * Scratch buffers shared by interpolateColor; its synchronized modifier keeps concurrent calls
     * from overwriting each other's components.
     */
    private static final double tmpRgbaA[] = new double[4];
    private static final double tmpRgbaB[] = new double[4];
    /**
     * Unpacks an ARGB int into red, green, blue and alpha fractions in the range 0 to 1, in that
     * order; out needs four slots.
     */
    public static void colorToRGBA(final int color, final double[] out)
    {
        out[3] = ((color >> 24) & 0xFF) / 255.0;
        out[0] = ((color >> 16) & 0xFF) / 255.0;
        out[1] = ((color >> 8) & 0xFF) / 255.0;
        out[2] = ((color >> 0) & 0xFF) / 255.0;
    }

    public static synchronized int interpolateColor(int colorA, int colorB, double pct)
    {
        // Within 0.01 of either end the matching input color is returned as is, without blending.
        if(pct > 0.99)
            return colorB;
        if(pct < 0.01)
            return colorA;
        colorToRGBA(colorA, tmpRgbaA);
        colorToRGBA(colorB, tmpRgbaB);
        // Each channel, alpha included, blends linearly. For example, blending 0xFF000000 with
        // 0xFFFFFFFF at 0.5 gives 0.5 per channel, which rounds to 128 and packs to 0xFF808080.
        final double r = tmpRgbaA[0] * (1 - pct) + tmpRgbaB[0] * pct;
        final double g = tmpRgbaA[1] * (1 - pct) + tmpRgbaB[1] * pct;
        final double b = tmpRgbaA[2] * (1 - pct) + tmpRgbaB[2] * pct;
        final double a = tmpRgbaA[3] * (1 - pct) + tmpRgbaB[3] * pct;
        return (((int)Math.round(a * 255)) & 0xff) << 24
               | (((int)Math.round(r * 255)) & 0xff) << 16
               | (((int)Math.round(g * 255)) & 0xff) << 8
               | (((int)Math.round(b * 255)) & 0xff) << 0;
    }

    /**
     * Compares through doubleValue and returns one of the three given objects rather than a new
     * one.
     */
    public static <T extends Number> T clamp(final T v, final T min, final T max)
    {
        if(v.doubleValue() < min.doubleValue())
            return min;
        if(v.doubleValue() > max.doubleValue())
            return max;
        return v;
    }

    public static <T> void reverse(final T[] p_array)
    {
        int last = p_array.length - 1;

        // Swaps pairs from both ends toward the middle. In an odd-length array the middle element
        // stays put, and an empty array skips the loop because last starts at -1.
        for(int i = 0; i < last; i++, last--) {
            final T temp = p_array[i];
            p_array[i] = p_array[last];
            p_array[last] = temp;
        }
    }

    public static void reverse(final long[] p_array)
    {
        int last = p_array.length - 1;

        for(int i = 0; i < last; i++, last--) {
            final long temp = p_array[i];
            p_array[i] = p_array[last];
            p_array[last] = temp;
        }
    }

    public static void setViewGroupEnabled(ViewGroup parent, boolean enabled)
    {
        // Walks the tree depth first, so every descendant is set before the parent itself.
        for(int i = 0, max = parent.getChildCount(); i < max; i++) {
            final View child = parent.getChildAt(i);
            child.setEnabled(enabled);
            if(child instanceof ViewGroup)
                setViewGroupEnabled((ViewGroup)child, enabled);
        }
        parent.setEnabled(enabled);
    }

    public static void zipFiles(File zipFile, File[] in) throws IOException
    {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            final byte [] buf = new byte[1024];
            for(final File file : in) {
                // Entries use only the file name, so directory structure is lost, and two inputs
                // with the same name make putNextEntry throw ZipException.
                final String entryPath = file.getName();
                final ZipEntry zipEntry = new ZipEntry(entryPath);
                out.putNextEntry(zipEntry);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    int avail;
                    while((avail = fis.read(buf)) != -1)
                        out.write(buf, 0, avail);
                    out.flush();
                }
                finally {
                    try {
                        if(fis != null)
                            fis.close();
                    }
                    catch(final IOException ex) {}
                }
                out.closeEntry();
            }
            out.flush();
        }
        finally {
            // Closing in finally also closes the underlying file stream when a read or write
            // fails, which can leave a partial archive on disk.
            out.close();
        }
    }


    public static double computeGeographicDistance(final double lat1, final double lon1, final double lat2, final double lon2)
    {
        final double EARTH_MEAN_RADIUS = 6371000.0;
        final double DEG_TO_RAD = 0.017453292519943295;
        final double lat1rads = lat1 * DEG_TO_RAD;
        final double lat2rads = lat2 * DEG_TO_RAD;
        // Great-circle distance in meters by the spherical law of cosines, with inputs in degrees.
        // The cosine term can round slightly above 1 for identical points, and capping it keeps
        // acos from returning NaN. One degree of longitude along the equator gives about 111195
        // meters.
        return Math.acos(Math.min(1.0, Math.sin(lat1rads) * Math.sin(lat2rads)
                         + Math.cos(lat1rads) * Math.cos(lat2rads)
                         * Math.cos(lon2 * DEG_TO_RAD - lon1 * DEG_TO_RAD)))
               * EARTH_MEAN_RADIUS;
    }

    public static Bitmap changeBitmapColor(final Bitmap src, final int color)
    {
        // Draws src into a new ARGB_8888 bitmap of the same size through a multiply filter, so
        // white areas take on the color and black stays black; src itself is not changed.
        final Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint p = new Paint();
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        p.setColorFilter(filter);
        final Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, 0, 0, p);
        return dst;
    }

    public static String getFileSizeString(final double bytes)
    {
        // Below 100000 bytes the size is shown in decimal K, otherwise in M, so 2500000 prints as
        // 2.5M. Locale.US fixes the decimal point.
        return bytes < 100000 ?
               String.format(Locale.US, "%.1fK", bytes / 1000.0) :
               String.format(Locale.US, "%.1fM", bytes / 1000000.0);
    }

    public static int rand()
    {
        // Yields a non-negative int below Integer.MAX_VALUE.
        return ((int)(Math.random() * Integer.MAX_VALUE));
    }

    /*
     * Percent-encodes the UTF-8 bytes of every character that isUnsafe() reports.
     */
    public static String encode(String s)
    {
        StringBuilder builder = new StringBuilder();
        // Iterates over UTF-8 bytes masked to 0..255, so each byte of a non-ASCII character is
        // escaped separately: a space becomes %20 and é becomes %C3%A9.
        for(final byte b : s.getBytes(Charset.forName("UTF-8"))) {
            final char ch = (char)(b & 0xFF);
            if(isUnsafe(ch)) {
                builder.append('%');
                builder.append(toHex(ch / 0x10));
                builder.append(toHex(ch % 0x10));
            }
            else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    private static char toHex(int ch)
    {
        // Maps 0..15 to an uppercase hex digit.
        return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    private static boolean isUnsafe(char c)
    {
        // Every byte value above 127 is escaped, as are the listed reserved characters.
        if(c > 127 || c < 0)
            return true;
        return " %$&+,/:;=?@<>#%".indexOf(c) >= 0;
    }

    public static boolean isSameDay(final Date d1, final Date d2)
    {
        return daysBetween(d1, d2) == 0;
    }

    public static int daysBetween(final Date d1, final Date d2)
    {
        // Both dates are moved to local midnight before subtracting, and the difference is rounded
        // to whole days, so a 23- or 25-hour day across a clock change still counts as one. The
        // result is an absolute value, so argument order does not matter.
        final Calendar dteCal1 = Calendar.getInstance();
        final Calendar dteCal2 = Calendar.getInstance();
        dteCal1.setTime(d1);
        dteCal2.setTime(d2);
        initCalendarTime(dteCal1, 0, 0, 0);
        initCalendarTime(dteCal2, 0, 0, 0);
        return (int)Math.abs(Math.round((dteCal1.getTimeInMillis() - dteCal2.getTimeInMillis()) / 86400000.0));
    }

    public static void initCalendar(final Calendar cal, final int year, final int month, final int day)
    {
        // The month uses Calendar's zero-based numbering, and the time fields are left as they
        // were.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
    }

    public static void initCalendarTime(final Calendar cal, final int hour, final int minute, final int second)
    {
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
    }

    // seconds east of GMT (positive in GMT+x timezones)
    public static int getTimezoneOffsetSecs(final long secondsSinceEpoch)
    {
        // Includes any daylight saving shift in effect at that instant; a GMT+2 zone returns 7200.
        return TimeZone.getDefault().getOffset(secondsSinceEpoch * 1000L) / 1000;
    }

    public static void initDatePicker(final DatePicker picker, final int secondsSinceEpoch)
    {
        final Calendar calendar = Calendar.getInstance();
        // Multiplying by 1000L widens to long before the product could overflow int. The null
        // argument means no change listener is attached.
        calendar.setTimeInMillis(secondsSinceEpoch * 1000L);
        picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
    }

    public static int findNextAlarmIndex()
    {
        // Returns the slot of the enabled alarm that stops next, or -1 if there is none. It checks
        // today from the current minute, then each following day from midnight, for up to eight
        // days, so today is checked again a week later for alarms earlier than now.
        int alarmIndex = -1;
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        final int dow = cal.get(Calendar.DAY_OF_WEEK);
        int mp = cal.get(Calendar.HOUR_OF_DAY);
        mp *= 60;
        mp += cal.get(Calendar.MINUTE);
        int days = 0, today;
        while(alarmIndex < 0 && days <= 7) {
            // Calendar numbers the days from 1 for Sunday to 7, so this maps them to 0..6. On a
            // Wednesday at 14:30, the first pass uses day 3 and minute 870.
            today = (dow - 1 + days++) % 7;
            alarmIndex = findNextAlarmIndexR(today, mp);
            // After the first day any alarm time qualifies, except one that stops at exactly
            // minute 0, which fails the strict comparison.
            mp = 0;
        }
        return alarmIndex;
    }

    // day of week indexed 0..6
    private static int findNextAlarmIndexR(final int dow, final int mp)
    {
        final int fp = mp;
        int alarmIndex = -1;
        Alarm minAlarm = null;
        final int mask = 1 << dow;
        final AlarmSet alarmSet = Database.database().userConfig().alarms();
        // Scans the eight alarm slots and skips those without user data. It keeps the enabled
        // alarm that has bit dow set in its day mask and stops strictly after fp. The earliest
        // stop wins, and ties keep the lower index.
        for(int i = 0; i < 8; i++) {
            final Alarm alarm = alarmSet.getAlarm(i);
            if(alarm.userData() == null)
                continue;
            final int alarmStop = alarm.stopTimeMinsPastMidnight();
            if(alarm.enabled() && (alarm.dayMask() & mask) != 0 && alarmStop > fp) {
                if(minAlarm == null || minAlarm.stopTimeMinsPastMidnight() > alarmStop) {
                    alarmIndex = i;
                    minAlarm = alarm;
                }
            }
        }
        return alarmIndex;
    }

    public static void copy(final InputStream in, final OutputStream out) throws IOException
    {
        int size;
        int wrote = 0;
        final byte [] buf = new byte[1024];
        // Reads until read reports end of stream, then logs the byte total. Neither stream is
        // closed here; that is left to the caller.
        while((size = in.read(buf)) >= 0) {
            wrote += size;
            out.write(buf, 0, size);
        }
        Log.i("Utils:copy", "Wrote " + wrote + " bytes");
    }

    public static void copyFile(final File src, final File dst) throws IOException
    {
        try {
            final FileInputStream fin = new FileInputStream(src);
            final FileOutputStream fos = new FileOutputStream(dst);
            try {
                copy(fin, fos);
            }
            finally {
                fin.close();
                fos.flush();
                fos.close();
            }
        }
        catch(final Exception ex) {
            // Any failure, including one from close, is rethrown as an IOException that names both
            // paths.
            throw new IOException("Error copying file " + src + " -> " + dst, ex);
        }
    }

    public static void emailFile(final Activity activity, final File file, final String type, final String subject, final String text)
    {
        final Intent emailIntentTest = new Intent(Intent.ACTION_SENDTO);
        // A mailto SENDTO intent acts as the selector, so only email apps are offered for the
        // send.
        emailIntentTest.setData(Uri.parse("mailto:"));

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // A non-empty type is placed in EXTRA_EMAIL as the single recipient.
        if (type != null && !type.isEmpty())
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {type});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.setSelector(emailIntentTest);

        // The attachment is sent as a FileProvider content URI. Its authority is the package name
        // plus a fixed suffix, which must match a provider declared for the app; the grant flags
        // let the receiving app read the file.
        Uri contentUri = FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        // If no app can handle the intent, nothing happens and no error is reported; otherwise the
        // activity starts with request code 500.
        if(emailIntent.resolveActivity(activity.getPackageManager()) != null)
            activity.startActivityForResult(emailIntent, 500);
    }

    public static void emailFileFromGPX(final Activity activity, final File file, final String type, final String subject, final String text)
    {
        final Intent emailIntentTest = new Intent(Intent.ACTION_SENDTO);
        emailIntentTest.setData(Uri.parse("mailto:"));

        // Builds the same intent as emailFile but never sets a recipient.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.setSelector(emailIntentTest);

        Uri contentUri = FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        if(emailIntent.resolveActivity(activity.getPackageManager()) != null)
            activity.startActivityForResult(emailIntent, 500);
    }

    public static float sum(final float[] values)
    {
        // An empty array returns 0.
        float ret = 0;
        for(final float v : values)
            ret += v;
        return ret;
    }

    public static Rect interpolate(final Rect A, final Rect B, final float pct)
    {
        // At or past either end, the given Rect object itself is returned, so changing the result
        // changes that input.
        if(pct <= 0)
            return A;
        if(pct >= 1)
            return B;
        return new Rect(Math.round(A.left * (1 - pct) + B.left * pct),
                        Math.round(A.top * (1 - pct) + B.top * pct),
                        Math.round(A.right * (1 - pct) + B.right * pct),
                        Math.round(A.bottom * (1 - pct) + B.bottom * pct));
    }

    public static String getDistanceUnitsStringAbbrev(Context context)
    {
        // Picks the abbreviation resource from the stored metric distance preference.
        if(AppPreferences.isMetricDistance()) {
            return context.getResources().getString(R.string.kilometers_abbrev);
        }
        return context.getResources().getString(R.string.miles_abbrev);
    }

    public static boolean isValidEmail(final String email)
    {
        if(email != null)
            return EMAIL_PATTERN.matcher(email).matches();
        return false;
    }
    private static final Pattern EMAIL_PATTERN = Pattern.compile("\\S+@\\S+\\.\\S+");

    public static void setFontSizeForPath(Spannable spannable, String text, int textSize)
    {
        // Only the first occurrence gets the size, in pixels. The text must occur in spannable,
        // because otherwise indexOf returns -1 and the span range is invalid.
        final int start = spannable.toString().indexOf(text);
        spannable.setSpan(new AbsoluteSizeSpan(textSize), start, start + text.length(), 0);
    }
}
