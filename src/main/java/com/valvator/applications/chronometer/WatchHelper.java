/*
 * Static helpers for the chronometer app that format durations, UTC offsets, heights, weights and
 * clock times for display, read color arrays from resources, check install source and
 * connectivity, compare dotted version strings and adjust fragments and the back stack. The number
 * and time formats come from string resources through the ChronometerApplication singleton, so it
 * must exist before they are called. Several watch methods first pick the user's band with
 * whichWatchForMyWatch from the device database in priority order. They then read its brand and
 * model ids to set an image, text or theme. makePrimary rewrites and saves the stored priorities
 * so that a chosen device ranks first.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Has no instance state; the only shared state is the application, preferences and database
 * singletons it reads.
 */
public class WatchHelper {
    public static final String kMe = "Chron-Util";
    @NonNull
    public static String formatDurationSecondsAsHoursColonMinutes(int secondsTotal)
    {
        return formatDurationSecondsAsHoursMinutes(R.string.duration_string_number, secondsTotal);
    }
    @NonNull
    public static String formatDurationSecondsForCoachScreen(int secondsTotal) {
        return formatDurationSecondsAsHoursMinutes(R.string.duration_short_string, secondsTotal);
    }
    @NonNull
    private static String formatDurationSecondsAsHoursMinutes(int format, int secondsTotal)
    {
        // Adding 30 before each integer division rounds to the nearest minute, so 3599 s gives
        // hours 3629/3600 = 1 and minutes (3599 - 3600 + 30)/60 = 0, shown as 1:00. 5430 s gives
        // hours 1 and minutes 1860/60 = 31.
        final int rSeconds = secondsTotal + 30;
        final int rHours = rSeconds / 3600;
        final int rMinutes = (secondsTotal - rHours * 3600 + 30) / 60;
        return ChronometerApplication.getApplication().getString(format, rHours, rMinutes);
    }
    @NonNull
    public static String formatOffset(int offsetSeconds)
    {
        char offsetSign = '+';
        // The sign is taken off first so that the rounding below works on the magnitude. An offset
        // of -19800 s gives hours 19830/3600 = 5 and minutes 1830/60 = 30, formatted as -0530.
        // Zero gives +0000.
        if (offsetSeconds < 0) {
            offsetSign = '-';
            offsetSeconds = -offsetSeconds;
        }
        final int offsetHours = (offsetSeconds + 30) / 3600;
        final int offsetMinutes = (offsetSeconds - offsetHours * 3600 + 30) / 60;
        return String.format("%c%02d%02d", offsetSign, offsetHours, offsetMinutes);
    }
    @NonNull
    public static String formatHeight(double meters)
    {
        final String result;
        if (AppPreferences.isMetricHeight()) {
            result = ChronometerApplication.getApplication().getString(R.string.height_metric_string, meters);
        } else {
            final double inches = metersToInches(meters);
            // Inches are rounded to a whole number before the feet/inches split. For example, 1.80
            // m is 70.87 in, which rounds to 71 and shows as 5 ft 11 in.
            int feetOnly = (int)(inches + 0.5) / 12;
            int inchesOnly = (int)(inches + 0.5) % 12;
            result = ChronometerApplication.getApplication().getString(R.string.height_english_string, feetOnly, inchesOnly);
        }
        return result;
    }
    @NonNull
    public static String formatWeight(double kilos)
    {
        final String result;
        if (AppPreferences.isMetricWeight()) {
            // Metric values go to the format string unconverted, so the resource alone decides how
            // many decimals appear.
            result = ChronometerApplication.getApplication().getString(R.string.weight_metric_string, kilos);
        } else {
            double pounds = kgToPounds(kilos);
            result = ChronometerApplication.getApplication().getString(R.string.weight_english_string, pounds);
        }
        return result;
    }
    /**
     * 0.0254 and 0.45359237 are the exact inch and pound definitions, while 39.3700787 and
     * 2.20462262 are their rounded reciprocals, so a round trip through both directions may differ
     * in the last digits.
     */
    public static double metersToInches(double meters)
    {
        return meters * 39.3700787;
    }
    public static double inchesToMeters(double inches)
    {
        return inches * 0.0254;
    }
    public static double kgToPounds(double kilos)
    {
        return kilos * 2.20462262;
    }
    public static double poundsToKg(double pounds)
    {
        return pounds * 0.45359237;
    }
    @NonNull
    public static SimpleDateFormat getBestDateTimeFormat(@NonNull String skeleton)
    {
        // The skeleton only names the fields; the platform reorders them and adds the separators
        // and markers the default locale uses.
        final String pattern0 = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return new SimpleDateFormat(pattern0);
    }
    @NonNull
    public static SimpleDateFormat getBestTimeFormat(@NonNull Context context)
    {
        final String skeleton = is24HourFormat(context) ? "Hm" : "hma";
        return getBestDateTimeFormat(skeleton);
    }
    public static boolean is24HourFormat(Context context)
    {
        // Russian-language locales always get 24-hour times, even when the system setting asks for
        // 12-hour.
        return DateFormat.is24HourFormat(context) || Locale.getDefault().getLanguage().equals("ru");
    }
    public static void setTimeFieldFormatted(@NonNull Context context, @NonNull TextView textView, int minutesPastMidnight)
    {
        // 810 minutes becomes 13:30. Only hours and minutes are formatted, so the fixed calendar
        // day does not matter. A value of 1440 or more gives hours above 23, which the lenient
        // calendar carries into the next day.
        int hours = (minutesPastMidnight / 60);
        int minutes = minutesPastMidnight - hours * 60;
        GregorianCalendar cal = new GregorianCalendar(2015, 1, 1, hours, minutes, 0);
        setTimeFieldFormatted(context, textView, cal);
    }
    public static void setTimeFieldFormatted(@NonNull Context context, @NonNull TextView textView, Calendar calResult)
    {
        if (is24HourFormat(context)) {

            Date dateResult = calResult.getTime();
            SimpleDateFormat formatter = getBestDateTimeFormat("Hm");
            // The formatter uses the calendar's own zone so the time of day prints as the calendar
            // holds it, without conversion to the default zone.
            formatter.setTimeZone(calResult.getTimeZone());
            String sb = formatter.format(dateResult);
            textView.setText(sb);

        } else {

            Date dateResult = calResult.getTime();
            SimpleDateFormat formatter = getBestDateTimeFormat("hma");
            formatter.setTimeZone(calResult.getTimeZone());
            final String resultNonPaintedString = formatter.format(dateResult);

            // The view's tag must be a String holding the decimal id of a text appearance style,
            // optionally prefixed with '@'. An empty string makes charAt throw, and non-numeric
            // text makes parseInt throw.
            Object tag = textView.getTag();
            int layoutID = 0;
            if (tag != null && tag instanceof String) {
                String tag0 = (String)tag;
                if (tag0.charAt(0) == '@') {
                    tag0 = tag0.substring(1);
                }
                layoutID = Integer.parseInt(tag0);
            }

            // A layout id of 0 means no usable tag, so the time is shown unstyled and a warning is
            // logged.
            if (layoutID == 0) {
                textView.setText(resultNonPaintedString);
                Log.w(kMe, "setTimeFieldFormatted got textview with no style tag -- tag = " + tag);
            } else {
                // get the part of the string that represents a.m. or p.m.
                final SimpleDateFormat partFormatter = new SimpleDateFormat("a");
                // The marker is formatted on its own with the same zone and default locale, so its
                // text matches what appears inside the full time string.
                partFormatter.setTimeZone(calResult.getTimeZone());
                String partString = partFormatter.format(dateResult);

                SpannableString spanString = new SpannableString(resultNonPaintedString);
                final TextAppearanceSpan partialTextSytle = new TextAppearanceSpan(context, layoutID);

                // Only the first occurrence of the marker is styled. The marker must be present in
                // the formatted time, or start is -1 and setSpan rejects the range.
                int start = resultNonPaintedString.indexOf(partString);
                int end = start + partString.length();
                spanString.setSpan(partialTextSytle, start, end, 0);
                textView.setText(spanString);
            }
        }
    }
    @NonNull
    public static int[] parseColorsFromResource(int colorArrayID, Context context) {
        // A single black entry is returned when the id is -1 or when reading the array throws an
        // Exception.
        int result[] = new int[] {
            Color.BLACK
        };
        if (colorArrayID != -1) {
            try {
                TypedArray ta = context.getResources().obtainTypedArray(colorArrayID);
                int colors[] = new int[ta.length()];
                for (int index = 0; index < colors.length; index++) {
                    // Entries that point to a theme attribute are resolved through the context's
                    // current theme. An attribute the theme cannot resolve raises AssertionError,
                    // an Error that the catch below does not swallow.
                    if (ta.peekValue(index).type == TypedValue.TYPE_ATTRIBUTE) {
                        final TypedValue value = new TypedValue();
                        if (context.getTheme().resolveAttribute(ta.peekValue(index).data, value, true)) {
                            colors[index] = value.data;
                        }
                        else {
                            throw new AssertionError();
                        }
                    } else {
                        // Plain color entries are read directly, and 0 (fully transparent) is used
                        // when an entry has no color.
                        colors[index] = ta.getColor(index, 0x00);
                    }
                }
                ta.recycle();
                result = colors;
            } catch (Exception ignore) {
            }
        }
        return result;
    }
    public static boolean isStoreInstall(Context context) {
        // Returns true whenever the package manager records an installer package for this app, and
        // false when none is recorded.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName()) != null;
    }
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        try {
            final ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No connectivity service or no active network yields false. Any exception, such as a
            // missing permission, is printed and also yields false.
            result = connectivityManager != null &&
                    connectivityManager.getActiveNetworkInfo() != null &&
                    connectivityManager.getActiveNetworkInfo().isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public static int hostGmtOffsetMillis() {
        // The offset, in milliseconds, is for the current instant, so it includes daylight saving
        // time when that is in effect.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }
    public static int compareVersionStrings(@NonNull String currentVersion, @NonNull String toCompare) {
        return compareVersionStrings(currentVersion, toCompare, false);
    }
    public static int compareVersionStrings(@NonNull String currentVersion,
                                      @NonNull String toCompare,
                                      boolean fakeZeroEqualness)
    {
        // Components are compared as integers, so 1.10 ranks above 1.9. Comparing 2.3.1 with 2.5.0
        // returns 3 - 5 = -2. A non-numeric component makes parseInt throw.
        final String[] currentVersionComponentStrings = currentVersion.split("\\.");
        final String[] toCompareComponentStrings = toCompare.split("\\.");
        // Unless fakeZeroEqualness is true, strings with different component counts raise
        // AssertionError.
        if (!fakeZeroEqualness && currentVersionComponentStrings.length != toCompareComponentStrings.length)
            throw new AssertionError();
        final int componentCount = Math.min(currentVersionComponentStrings.length, toCompareComponentStrings.length);
        for (int i = 0; i < componentCount; ++i)
        {
            final int onCurrentVersionComponentInt = Integer.parseInt(currentVersionComponentStrings[i]);
            final int toCompareComponentInt = Integer.parseInt(toCompareComponentStrings[i]);
            if (onCurrentVersionComponentInt != toCompareComponentInt)
            {
                return onCurrentVersionComponentInt - toCompareComponentInt;
            }
        }
        // When all shared components match, the longer string ranks higher, so 1.2 against 1.2.0
        // with fakeZeroEqualness returns -1.
        return currentVersionComponentStrings.length - toCompareComponentStrings.length;
    }
    public static void hideHiddenFragments(@NonNull final android.support.v4.app.FragmentManager fragmentManager,
                                           @NonNull final android.support.v4.app.FragmentTransaction fragmentTransaction,
                                           final int      currentID)
    {
        // Either coach button hides both the bad-band and bad-network message rows; the resume
        // button also hides the intervals row and the play fragment. Fragments that are not found
        // are skipped, and the caller must commit the transaction.
        if (currentID == R.id.coachResumeButton || currentID == R.id.coachPlayButton) {
            android.support.v4.app.Fragment badBandRow = fragmentManager.findFragmentById(R.id.badUxMessage_row);
            if (badBandRow != null) { fragmentTransaction.hide(badBandRow); }
            android.support.v4.app.Fragment badNetworkRow = fragmentManager.findFragmentById(R.id.badNetworkMessage_row);
            if (badNetworkRow != null) { fragmentTransaction.hide(badNetworkRow); }
        }
        if (currentID == R.id.coachResumeButton) {
            android.support.v4.app.Fragment intervalsRow = fragmentManager.findFragmentById(R.id.runInterval_row);
            if (intervalsRow != null) { fragmentTransaction.hide(intervalsRow); }
            android.support.v4.app.Fragment coachPlayFragment = fragmentManager.findFragmentById(R.id.coachPlayButton);
            if (coachPlayFragment != null) { fragmentTransaction.hide(coachPlayFragment); }
        }
    }
    public static void popToHome(@NonNull android.support.v4.app.FragmentManager fragmentManager)
    {
        // The count is read once and one pop is queued per entry. popBackStack is asynchronous, so
        // the entries are removed only after the loop, when the manager runs its pending
        // operations.
        for (int i = 0, n = fragmentManager.getBackStackEntryCount(); i < n; ++i) {
            fragmentManager.popBackStack();
        }
    }
    public static int deviceCount() {
        // Counts every stored device, bands or not.
        return Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true).length;
    }
    @Nullable
    public static Band whichWatchForMyWatch() {
    	// Returns null until the application reports it is initialised, so callers must handle a
    	// missing watch.
    	if (!ChronometerApplication.getApplication().initted()) {
            return null;
        }
    	final Device[] devices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
    	Band result = null;
    	boolean gotConnected = false;
    	// The first band in priority order is taken. If it is not connected, a later band whose
    	// userPriority is 1 replaces it. After that replacement, or once the first band is
    	// connected, no other band can take its place.
    	for (Device device: devices) {
    		if (device instanceof Band) {
    			Band band = (Band)device;
    			if (result == null) {
    				result = band;
    				gotConnected = result.connected();
    			} else if (!gotConnected && band.userPriority() == 1){
    				result = band;
    				gotConnected = true;
    			}
    		}
    	}
    	return result;
    }
    public static void setWatchImage(@NonNull Context context, @NonNull ImageView imageView) {
    	Device d = whichWatchForMyWatch();
    	if (d == null)
    		return;
    	int brandId = d.brandId();
    	int modelId = d.modelId();
    	// Missing or negative brand or model ids leave the view's current image unchanged; the
    	// image is also kept when the lookup returns null.
    	if (brandId < 0 || modelId < 0) {
    		return;
    	}
    	Drawable image = WatchModelHelper.drawableForBrandAndModel(context, brandId, modelId);
    	if (image != null) {
    		imageView.setImageDrawable(image);
    	}
    }
    public static int getBrandID() {
    	Device d = whichWatchForMyWatch();
        // Returns -1 when there is no watch, and otherwise the watch's brand id, even when that id
        // is negative.
        if (d == null) {
            return -1;
        }
        int brandId = d.brandId();
        int modelId = d.modelId();
        if (brandId < 0 || modelId < 0) {
            return brandId;
        }
        else {
            return brandId;
        }
    }
    public static int getModelID() {
        Device d = whichWatchForMyWatch();
        // Returns -1 when there is no watch; when both ids are non-negative, it returns the model
        // id.
        if (d == null) {
            return -1;
        }
        int brandId = d.brandId();
        int modelId = d.modelId();
        if (brandId < 0 || modelId < 0) {
            return brandId;
        }
        else {
            return modelId;
        }
    }
    public static void setBrandImage(@NonNull Context context, @NonNull ImageView imageView) {
    	Device d = whichWatchForMyWatch();
    	if (d == null)
    		return;
    	int brandId = d.brandId();
    	int modelId = d.modelId();
    	if (brandId < 0 || modelId < 0) {
    		return;
    	}
    	final Drawable brandImage = WatchModelHelper.brandLogoForBrandAndModel(context, brandId, modelId);
    	if (brandImage != null) {
            // Two build flavors show a fixed bundled logo and every other flavor shows the
            // looked-up brand logo, but the image changes only when that brand logo lookup is
            // non-null.
            switch (BuildConfig.FLAVOR) {
                case "mmt365":
                    imageView.setImageDrawable(brandImage);
                    break;
                case "alpinerX":
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_200x120));
                    break;
                case "hybrid":
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.moe_logo_200x120));
                    break;
                default:
                    imageView.setImageDrawable(brandImage);
                    break;
            }
        }
    }
    public static boolean isLowBattery(Device d) {
        return false;
    }
    public static void setModelNumber(@NonNull Context context, @NonNull TextView textView) {
    	final Device d = whichWatchForMyWatch();
    	if (d == null)
    		return;
    	final int brandId = d.brandId();
        final int modelId = d.modelId();
        // A negative brand or model id leaves the text view unchanged.
        if (brandId < 0 ||  modelId < 0)
            return;
        final String title = WatchModelHelper.modelNumberForBrandAndModel(context, brandId, modelId);
        textView.setText(title);
    }
    public static void makePrimary(@NonNull Device primary) {
        
        final Database db = Database.database();
        final Device[] deviceList = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
                    
        int i;
        // devices below the primary get priority i + 1
        for(i = deviceList.length-1; i >= 0; i--) {
            if (deviceList[i].serialNumber().equals(primary.serialNumber())) {
                break;
            }
            int currentUserPriority = deviceList[i].userPriority();
            int newUserPriority = i + 1;
            if(currentUserPriority!=newUserPriority) {
                deviceList[i].setUserPriority(newUserPriority);
                db.saveDevice(deviceList[i]);
            }
        }
        // ensure correct index i found
        if (i < 0) {
            Log.e(kMe, "Could not find device, aborting priority swap!");
            return;
        }
        // devices above the primary move down by one
        for (int j = i; j > 0; j--) {
            deviceList[j-1].setUserPriority(j+1);
            db.saveDevice(deviceList[j-1]);
        }
        //reset selected device priority
        primary.setUserPriority(1);
        db.saveDevice(primary);
    }
    public static boolean setThemeForPrimaryDevice(Context context) {
        final Database db = Database.database();
        final Device[] deviceList = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
        // Uses the first device in priority order directly, without the connection preference or
        // the initialisation check of whichWatchForMyWatch. Returns false when there are no
        // devices, when the first device is not a band or when either id is negative; otherwise it
        // returns the result of AppPreferences.setTheme.
        final Device device = deviceList.length > 0 ? deviceList[0] : null;
        if (device instanceof Band) {
            final Band band = (Band)device;
            final int brandId = band.brandId();
            final int modelId = band.modelId();
            if (brandId >= 0 && modelId >= 0) {
                final String themeName = WatchModelHelper.themeForBrandAndModel(context, brandId, modelId);
                Log.d("ModelLookup", themeName);
                return AppPreferences.setTheme(themeName);
            }
        }
        return false;
    }
}
