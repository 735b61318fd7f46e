/*
 * Builds CSV text for sleep, activity and workouts in the m_str buffer inherited from
 * RecordExporter, which getResult returns. Each export method fetches its list and, if the list
 * has rows, writes a quoted header row and then one row per record. If the buffer already holds
 * text, a newline goes first, which leaves a blank line between sections. Times are formatted in
 * each record's own UTC offset through one shared static date format. Offsets are written in
 * hours.
 */
package com.telnonex.data;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Exports Activity, Workout and Sleep data as CSV.
 */

public class CsvExporter extends RecordExporter
{
	/**
	 * Shared by every instance; time_as_str sets its zone before each format, so one record's
	 * offset never carries into the next.
	 */
	private static final FixedZoneDateFormat sdf;
    private static final NumberFormat nf;
    private static final Pattern patternQuote;
    
    static {
    	sdf = new FixedZoneDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    	// US locale, no grouping and at most two fraction digits, so 1234.567 prints as 1234.57,
    	// never 1,234.567.
    	nf = NumberFormat.getInstance(Locale.US);
    	nf.setGroupingUsed(false);
    	nf.setMaximumFractionDigits(2);
        patternQuote = Pattern.compile("\"");
    }

    /**
     * @see RecordExporter(ActivityStore2).
     */
    public CsvExporter(ActivityStore2 asi)
    {
    	// The base constructor queries the store to set default date ranges, so asi must already
    	// be usable.
    	super(asi);
    }
    
    @Override
    public RecordExporter exportSleep()
    {
        // Recordings whose report fails are skipped, and the list stops at the first recording
        // that is null or not ok.
        ArrayList<NightlySleepSummary>list = get_sleep_recordings_to_export_();
        // A null list (an error, or start after end) and an empty list both write nothing, not
        // even the header row.
        if (list != null && list.size() != 0) {
            if (m_str.length() > 0) {
            	m_str.append('\n');
            }
            m_str.append("\"Start Time\",\"Start UTC Offset\",\"End Time\",\"End UTC Offset\",\"Time To Sleep Secs\",\"Total Sleep Secs\",\"Light Sleep Secs\",\"Deep Sleep Secs\",\"Awake Secs\"\n");
            for (NightlySleepSummary nss : list) {
                m_str.append(time_as_str(nss.header.dayStartGmtSecs,
                        nss.header.offsetFromGmtSecsStart));
                m_str.append(',');
                // Seconds to hours as a float: 19800 gives 5.5, and -18000 gives -5.0.
                m_str.append((float) nss.header.offsetFromGmtSecsStart / (60 * 60));
                m_str.append(',');
                m_str.append(time_as_str(nss.header.dayEndGmtSecs,
                    nss.header.offsetFromGmtSecsEnd));
                m_str.append(',');
                m_str.append((float) nss.header.offsetFromGmtSecsEnd / (60 * 60));
                m_str.append(',');
                m_str.append(nss.averageTimeToSleepSeconds);
                m_str.append(',');
                m_str.append(nss.totalSleepSeconds);
                m_str.append(',');
                m_str.append(nss.totalSecondsLight);
                m_str.append(',');
                m_str.append(nss.totalSecondsDeep);
                m_str.append(',');
                m_str.append(nss.totalSecondsAwake);
                m_str.append('\n');
            }
        }
        return this;
    }
    
    @Override
    public RecordExporter exportActivity()
    {
        // The fetch moves the slot start date forward one day per summary. A second call therefore
        // finds start after end and writes nothing until the start date is set again.
        ArrayList<ActivitySummary>list = get_activity_to_export_();
        if (list != null && list.size() != 0) {
            if (m_str.length() > 0) {
            	m_str.append('\n');
            }
            m_str.append("\"Start Time\",\"Start UTC Offset\",\"End Time\",\"End UTC Offset\",\"Steps\"," +
            		"\"Aerobic Steps\",\"Distance Meters\",\"Active Calories\",\"BMR Calories\",\"Active Seconds\"\n");
			for (ActivitySummary as : list) {
                m_str.append(time_as_str(as.header.dayStartGmtSecs,
                    as.header.offsetFromGmtSecsStart));
			    m_str.append(',');
                m_str.append((float) as.header.offsetFromGmtSecsStart / (60 * 60));
				m_str.append(',');
                m_str.append(time_as_str(as.header.dayEndGmtSecs,
                    as.header.offsetFromGmtSecsEnd));
                m_str.append(',');
                m_str.append((float) as.header.offsetFromGmtSecsEnd / (60 * 60));
                m_str.append(',');
				m_str.append(as.totalSteps);
				m_str.append(',');
				m_str.append(as.totalAerobicSteps);
				m_str.append(',');
				// Distance and active time use StringBuilder's plain double rendering, not nf, so
				// they are not rounded to two places.
				m_str.append(as.totalDistance);
				m_str.append(',');
				m_str.append(nf.format(as.totalCalories));
				m_str.append(',');
				m_str.append(nf.format(as.totalCaloriesRMR));
				m_str.append(',');
				m_str.append(as.totalActiveTime);
            	m_str.append('\n');
            }
        }
        return this;
    }
    
    @Override
    public RecordExporter exportWorkouts()
    {
        ArrayList<Recording>list = get_workout_recordings_to_export_(); // for timed workouts only
        if (list != null && list.size() != 0) {
            if (m_str.length() > 0) {
            	m_str.append('\n');
            }
            m_str.append("\"Start Time\",\"Start UTC Offset\",\"End Time\",\"End UTC Offset\",\"Name\",\"Steps\",\"Distance Meters\",Calories\n");
            Recording r;
            for (Recording ayr : list) {
                r = ayr;
                // Only TIMED recordings are requested, so any other type stops the export with
                // AssertionError instead of writing a wrong row.
                if (r.getType() == RecordingType.TIMED) {
                    TimedRecording tr = (TimedRecording)r;
                    // A non-zero calibrated distance wins. With calibrated 0.0 and raw 812.5, the
                    // row shows 812.5.
                    double dist = tr.getCalibratedDistanceM() != 0.0D
                            ? tr.getCalibratedDistanceM() : tr.getDistanceM();
                    m_str.append(time_as_str(((TimedRecording)r).getTimestampStart(),
                            ((TimedRecording)r).utOffsetStart()));
                    m_str.append(',');
                    m_str.append((float) ((TimedRecording)r).utOffsetStart() / (60 * 60));
                    m_str.append(',');
                    m_str.append(time_as_str(((TimedRecording)r).getTimestampEnd(),
                            ((TimedRecording)r).utOffsetEnd()));
                    m_str.append(',');
                    m_str.append((float) ((TimedRecording)r).utOffsetEnd() / (60 * 60));
                    m_str.append(',');
                    m_str.append(escape_and_quote(((TimedRecording)r).getName()));
                    m_str.append(',');
                    m_str.append(((TimedRecording)r).getSteps());
                    m_str.append(',');
                    m_str.append(dist);
                    m_str.append(',');
                    m_str.append(nf.format(((TimedRecording)r).getKcals()));
                    m_str.append('\n');
                }
                else {
                	throw new AssertionError();    
                }
            }
        }
        return this;
    }
    
    @Override
    public RecordExporter exportAll()
    {
        // Sleep, then activity, then workouts; each section is separated from the one before by a
        // blank line.
        exportSleep();
        exportActivity();
        exportWorkouts();
        return this;
    }
    
    /**
     * Doubles each embedded quote and wraps the whole value in quotes, so He said "go" becomes "He
     * said ""go""". A null name gives an empty, unquoted field.
     */
    private static String escape_and_quote(String s) {
        if (s == null) return "";
        Matcher m = patternQuote.matcher(s);
        return "\"" + m.replaceAll("\"\"") + "\"";
    }
    
    private static String time_as_str(long epochSec, int utOffsetSec)
    {
        // The offset in seconds becomes a fixed zone of that many milliseconds. For example, epoch
        // 0 with offset 3600 formats as 1970-01-01 01:00:00.
        Date time = new Date(epochSec * 1000);
        sdf.setTimeZone(new SimpleTimeZone(utOffsetSec * 1000, ""));
        return sdf.format(time);
    }
    
    // Changes only the calendar's zone, keeping the format's own settings.
    private static class FixedZoneDateFormat
    	extends SimpleDateFormat
    {
		public FixedZoneDateFormat(String pattern, Locale locale) {
			super(pattern, locale);
		}
    	
		/**
		 * Sets the zone on the calendar that format() reads. time_as_str calls this before every
		 * format.
		 */
		@Override
		public void setTimeZone(TimeZone zone) {
			calendar.setTimeZone(zone);
		}
    }
    
}
