/*
 * Gathers stateless helpers used across the program: unit constants, and text formatting of
 * durations, dates, speeds and sizes. It also covers numeric min, max and clamp, colour blending,
 * array reversal, zip archiving and file copying, great-circle distance, percent-encoding and
 * calendar-day arithmetic. Many string formatters go through formatNoThrow, so a bad pattern
 * yields a marker string instead of an exception. The only shared mutable state is the pair of
 * scratch colour arrays, which interpolateColor guards by being synchronized.
 */
package com.telnonex.util;

import com.telnonex.logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FullpowerUtils {
	
	public static final float CM_PER_INCH           = 2.54f;
	public static final float INCHES_PER_CM         = (float) (1.0 / 2.54);
	public static final float FEET_PER_METER        = (float) (1.0 / 0.3048);
	public static final float GRAMS_PER_POUND       = 453.592f;
	public static final float POUNDS_PER_GRAM       = 0.0022046245f;
	public static final float METERS_PER_MILE       = (float) ( 1609.34 );

	public static final char DEGREE_CHAR = '\u00B0';

	public static final int MIN_PASSOWRD_CHARS = 8;

	/**
	 * Splits a second count into dst[0] seconds, dst[1] minutes and dst[2] whole hours, dropping
	 * the fraction first, so 3725.9 gives {5, 2, 1}. dst needs at least three slots.
	 */
	public static void parseSeconds(double secs, int[] dst)
	{
		long secs0 = (long) secs;
		long mins = secs0 / 60;
		long hrs  = mins / 60;

		dst[0] = (int) (secs0 - mins * 60);
		dst[1] = (int) (mins  - hrs  * 60);
		dst[2] = (int) hrs;
	}

	public static String getDurationString(double secs) 
	{
		int[] time = new int[3];
		parseSeconds(secs, time);

		// Ten hours or more collapses to a fixed cap string, and under one hour the hour field is
		// omitted: 3725 gives "1:02:05" and 125 gives "2:05".
		if (time[2] >= 10)
			return "10:00:00+";

		else if (time[2] > 0)
			return formatNoThrow("%d:%02d:%02d", time[2], time[1], time[0]);

		else
			return formatNoThrow("%d:%02d", time[1], time[0]);
		
	}
	
	public static String getDurationStringHHMM(int minutes) 
	{
		int[] time = new int[3];
		// Minutes are scaled to seconds so that only hours and minutes are shown: 135 gives
		// "2:15".
		parseSeconds(minutes * 60, time);
		return formatNoThrow("%d:%02d", time[2], time[1]);
	}
	
	public static String getDateTimeString(double epochSecs)
	{
		// The seconds are truncated to whole seconds before scaling to milliseconds. The output
		// uses the default locale and time zone.
		Date x = new Date((long) (epochSecs) * 1000);
		return DateFormat.getInstance().format(x);
	}

	public static String getDateString(double epochSecs)
	{
		java.util.Date x = new java.util.Date((long) (epochSecs) * 1000);
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(x);
	}

	public static String getTimeString(double epochSecs)
	{
		java.util.Date x = new java.util.Date((long) (epochSecs) * 1000);
		return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(x);
	}

	public static String getGPSSignalStrengthString(double snr)
	{
		return formatNoThrow("%.2f", snr);
	}

	public static String getSpeedString(double meterspersec)
	{
		// 2.23694 converts metres per second to miles per hour, so 3.0 prints as "3.0 m/sec (6.7
		// mph)".
		return formatNoThrow("%02.1f m/sec (%02.1f mph)", meterspersec, meterspersec * 2.23694);
	}

	public static String getCadenceString(long c)
	{
		return formatNoThrow("%d steps/min", c);
	}

	public static String getDegreesString(double d)
	{
		return formatNoThrow("%.4f%c", d, DEGREE_CHAR);
	}

	public static String getMetersString(double m)
	{
		return formatNoThrow("%d meters", (long) m);
	}

	public static String getElevationString(long alt)
	{
		if (alt < -1000)		// treat implausibly low altitudes as invalid
			alt = 0;

		return formatNoThrow("%dm", alt);
	}
	
	public static String getPaceStringMinsPerMile(double secsPerMile)
	{
		// Rounds to whole seconds, then splits the result into minutes and seconds: 485.6 becomes
		// 486, printed as 08'06".
		int secs = (int) Math.round( secsPerMile );

		return formatNoThrow( "%02d'%02d\"", 
		                      secs / 60, 
		                      secs - (secs / 60) * 60 );

	}
	
	public static String getKilobytesString(double bytes) 
	{
		// Divides by 1000, not 1024, so 2048 bytes prints as "2.0 KB".
		return formatNoThrow("%.1f KB", (float)  (bytes / 1000));
	}

	public static String getKiloCaloriesString(int calories)
	{
		// Integer division discards the remainder, so 2500 gives "2 calories".
		return (calories / 1000) + " calories";
	}
	
	/**
	 * Any formatting failure is printed to standard error and replaced by a fixed marker string,
	 * so callers never get an exception from here.
	 */
	public static String formatNoThrow( String fmt, Object... args )
	{
		try
		{
			return String.format(fmt, args);
		}

		catch (Exception ex)
		{
			ex.printStackTrace();
			return "*** Formatting error ***";
		}
		
	}

	@SuppressWarnings("unchecked")
	public static <T extends Number> T min(T... nums) 
	{
        // Seeded with nums[0], so an empty array throws ArrayIndexOutOfBoundsException. Comparison
        // uses doubleValue and strict less-than, so among equal values the earliest wins.
        T ybest  = nums[0];
        double dbest = Double.MAX_VALUE;
		
        for (T y : nums) 
        {
            if (y.doubleValue() < dbest) 
            {
                dbest = y.doubleValue();
                ybest = y;
            }
        }

        return ybest;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Number> T max(T ... nums) 
	{
        // Mirrors min: strict greater-than keeps the earliest of equal maxima.
        T ybest  = nums[0];
        double dbest = -Double.MAX_VALUE;
		
        for (T y : nums) 
        {
            if (y.doubleValue() > dbest) 
            {
                dbest = y.doubleValue();
                ybest = y;
            }
        }

        return ybest;
	}
	
	/**
	 * Unpacks a 32-bit ARGB int into fractions from 0 to 1, stored in r, g, b, a order: 0x80FF0000
	 * gives {1.0, 0.0, 0.0, about 0.502}.
	 */
	public static void colorToRGBA(int color, double[] rgba)
	{
		rgba[3] = (color >> 24) & 0xFF;
		rgba[3] /= 255;

		rgba[0] = (color >> 16) & 0xFF;
		rgba[0] /= 255;

		rgba[1] = (color >> 8) & 0xFF;
		rgba[1] /= 255;

		rgba[2] = (color >> 0) & 0xFF;
		rgba[2] /= 255;
	}

	/**
	 * Copies args into the start of dst. dst must be at least args.length long, and entries past
	 * that are left untouched.
	 */
	public static<T> void initArr(T[] dst, T... args)
	{
		System.arraycopy(args, 0, dst, 0, args.length);
	}
	
	public static void initArr(float[] dst, float... args)
	{
		System.arraycopy(args, 0, dst, 0, args.length);
	}
	
	public static void initArr(double[] dst, double... args)
	{
		System.arraycopy(args, 0, dst, 0, args.length);
	}

	/**
	 * Scratch buffers shared by every call to interpolateColor. That method is synchronized, so
	 * concurrent calls cannot overwrite each other's channels.
	 */
	private static final double[] col0 = new double[4];
	private static final double[] col1 = new double[4];
	
	public static synchronized int interpolateColor(int c0, int c1, double blend)
	{
		// Blends outside the 0.01 to 0.99 band snap to an endpoint. Otherwise each channel mixes
		// linearly, so 0xFF000000 and 0xFFFFFFFF at 0.5 give 0xFF808080.
		if (blend > .99)
			return c1;

		else if (blend < .01)
			return c0;

		colorToRGBA(c0, col0);
		colorToRGBA(c1, col1);

		double r = col0[0] * (1 - blend) + col1[0] * blend;
		double g = col0[1] * (1 - blend) + col1[1] * blend;
		double b = col0[2] * (1 - blend) + col1[2] * blend;
		double a = col0[3] * (1 - blend) + col1[3] * blend;

		int ret = ((int) Math.round(a * 255)) << 24 |
				((int) Math.round(r * 255)) << 16 |
				((int) Math.round(g * 255)) << 8 |
				((int) Math.round(b * 255)) << 0;
		return ret;
	}

	@SuppressWarnings("unchecked")
    public static<T extends Number> T clamp(T val, T min, T max)
    {
        if (val.doubleValue() < min.doubleValue())
            return min;

        else if (val.doubleValue() > max.doubleValue())
            return max;

        else
            return val;
    }

	public static <T> void reverse(T[] array) 
	{
		// Swaps from both ends toward the middle. An odd-length array keeps its centre element,
		// and an empty one skips the loop because n starts at -1.
		int n = array.length - 1;
		for (int j = 0; j < n; j++, n--) {
			T t = array[j];
			array[j] = array[n];
			array[n] = t;
		}
	}
	
	public static void reverse(long[] array) 
	{
		int n = array.length - 1;
		for (int j = 0; j < n; j++, n--) {
			long t = array[j];
			array[j] = array[n];
			array[n] = t;
		}
	}
	

	public static void zipFiles(File dstZip, File[] srcFiles) throws IOException
	{
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(dstZip));
		try
		{
			byte[] buf = new byte[1024];
			for (File fin : srcFiles)
			{
				String filename = fin.getName();
				// Each entry is named by the bare file name, so two sources with the same name in
				// different folders make ZipOutputStream throw on the duplicate.
				zout.putNextEntry(new ZipEntry(filename));

				FileInputStream in = null;
				try
				{
					int len;
					in = new FileInputStream(fin);
					while ( (len = in.read(buf)) != -1)
						zout.write(buf, 0, len);

					zout.flush();
				}

				finally
				{
					try { if (in != null) in.close(); } catch (IOException ex) { }
				}
				zout.closeEntry();
			}
			zout.flush();
		}

		finally
		{
			zout.close();
		}
	}
	
    public static double computeGeographicDistance( double thisLat_dd, double thisLon_dd,
                                                    double thatLat_dd, double thatLon_dd)
    {
        final double toRad = Math.PI / 180.0;
        // Uses the spherical law of cosines on a sphere of mean radius 6371 km; inputs are decimal
        // degrees.
        final double meanEarthRadius_meters = 6.3710E6;

        double thisLat = thisLat_dd * toRad;
        double thisLon = thisLon_dd * toRad;
        double thatLat = thatLat_dd * toRad;
        double thatLon = thatLon_dd * toRad;

        // Rounding can push the cosine term slightly above 1 for identical or very close points,
        // and acos would then give NaN, so the term is capped at 1.
        double dist = Math.acos( Math.min(1.0,
                                   Math.sin(thisLat) * Math.sin(thatLat)
                                 + Math.cos(thisLat) * Math.cos(thatLat) * Math.cos(thatLon - thisLon))
                               ) * meanEarthRadius_meters;
        return dist;
    }
	
    public static String getFileSizeString( double filesizeBytes )
    {
        // Below 100,000 bytes the size is shown in thousands, otherwise in millions, with a US
        // decimal point: 50,000 gives "50.0K" and 1,500,000 gives "1.5M".
        if ( filesizeBytes < 100e3 )
        {
            return String.format(Locale.US, "%.1fK", filesizeBytes/1000.0);
        }
        else
        {
            return String.format(Locale.US, "%.1fM", filesizeBytes/1.0e6);
        }
    }
    
    public static int rand()
    {
    	// Math.random is below 1, so the result is a non-negative int below Integer.MAX_VALUE.
    	return (int)(Math.random() * Integer.MAX_VALUE);
    }
    
	public static String encode(String string)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : string.getBytes(StandardCharsets.UTF_8))
		{
			// Masking turns each signed byte into a value from 0 to 255, so every byte of a
			// multi-byte character is above 127 and gets encoded.
			char c = (char) (b & 0xFF);
			if (isUnsafe(c))
			{
				sb.append('%');
				// Writes each UTF-8 byte as %XX, so a space becomes "%20".
				sb.append(toHex(c / 16));
				sb.append(toHex(c % 16));
			}
			
			else 
				sb.append(c);
		}
		return sb.toString();
	}
	
	// Characters outside ASCII and URL-reserved characters need percent-encoding
	private static boolean isUnsafe(char ch)
	{
		if (ch > 127 || ch < 0)
			return true;
		return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
	}

	private static char toHex(int ch)
	{
		return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
	}

	public static boolean isSameDay(Date day0, Date day1)
	{
		return daysBetween(day0, day1) == 0;
	}

	public static int daysBetween(Date day0, Date day1)
	{
		Calendar c0 = Calendar.getInstance();
		Calendar c1 = Calendar.getInstance();
		c0.setTime(day0);
		c1.setTime(day1);
		initCalendarTime(c0, 0, 0, 0);
		initCalendarTime(c1, 0, 0, 0);
		// Both calendars are set to local midnight and the gap is rounded, so a day lengthened or
		// shortened by a daylight-saving change still counts as one. The absolute value makes
		// argument order irrelevant.
		return (int) Math.abs(Math.round((c0.getTimeInMillis() - c1.getTimeInMillis()) / 86400000.0));
	}
	
	public static void initCalendar(Calendar calendar, int year, int month, int date)
	{
		calendar.set(Calendar.YEAR, year);
		// MONTH uses Calendar's zero-based numbering, so January is 0.
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, date);
	}
	
	public static void initCalendarTime(Calendar calendar, int hour, int minute, int second)
	{
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
	}
	
	public static int getTimezoneOffsetSecs(long when)
	{
	    // when is in epoch milliseconds, and the offset for that instant includes any
	    // daylight-saving shift.
	    return TimeZone.getDefault().getOffset(when) / 1000;
	    
	}
	
	public static void copy(InputStream in, OutputStream out) throws IOException 
	{
		byte[] buf = new byte[1024];
		int len;
		int totalLen = 0;
		// Reads until the stream reports end with -1. Neither stream is closed here, so the caller
		// owns both.
		while ((len = in.read(buf)) >= 0) 
		{
			totalLen += len;
			out.write(buf, 0, len);
		}
		
		log.info("copy: Wrote " + totalLen + " bytes"); 
	}

	public static void copyFile(File src, File dst) throws IOException 
	{
		try
		{
			FileInputStream in = new FileInputStream(src);
			FileOutputStream out = new FileOutputStream(dst);

			try
			{
				copy(in, out);
			}

			finally
			{
				in.close();
				out.flush();
				out.close();
			}
		}
		
		catch (Exception ex)
		{
			// Any failure, including one from close, is rethrown as an IOException naming both
			// paths, with the original as its cause.
			throw new IOException("Error copying file " + src + " -> " + dst, ex);
		}
	}

	public static void writeToFile(InputStream src, File dst) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(dst);
		byte[] buf = new byte[1024];
		int len;
		try
		{
			while ((len = src.read(buf)) >= 0)
			{
				fos.write(buf, 0, len);
			}
		}

		finally
		{
			// Closes the caller's input stream as well as the output, so src cannot be reused
			// afterwards.
			src.close();
			fos.flush();
			fos.close();
		}
	}
	
	public static float sum(float[] arr)
	{
		float sum = 0;
		for (float a : arr)
			sum += a;
		return sum;
	}

	public static<T> void shuffle(List<T> list)
	{
		// Performs ten random pair swaps per element. For an empty list the count is zero, so the
		// modulo by size is never reached.
		final int count = list.size() * 10;
		for (int k = 0; k < count; k++)
		{
			final int i = rand() % list.size();
			final int j = rand() % list.size();
			final T vali = list.get(i); 
			final T valj = list.get(j); 

			list.set(i, valj);
			list.set(j, vali);
			
		}
	}
	
	private static final Logger2 log = Logger2.getLogger(FullpowerUtils.class);

}
