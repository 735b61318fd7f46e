/*
 * Keeps day summaries in memory, keyed by year, month, day, time zone and hroffsets. The two
 * shared instances hold activity and nightly sleep summaries. upsert builds the key from the
 * summary header's date, and summaryFor builds it from its arguments. A lookup therefore hits only
 * when all five parts match the stored entry.
 */
package com.telnonex.data;

import java.util.LinkedHashMap;

public class SummaryCache<T>
{
    public static final SummaryCache<ActivitySummary> dailyCache = new SummaryCache<ActivitySummary>();
    public static final SummaryCache<NightlySleepSummary> nightlyCache = new SummaryCache<NightlySleepSummary>();

public T summaryFor(int yr, int mo, int da, TimeZoneAbbrev tz, YesNoOnly hroffsets)
{
    String k = key(yr, mo, da, tz, hroffsets);

    return map.get(k);
}

public void upsert(T summary, TimeZoneAbbrev tz, YesNoOnly hroffsets)
{
    String k;

    // Only ActivitySummary and NightlySleepSummary have a header to key on; any other T throws
    // AssertionError.
    if (summary instanceof ActivitySummary) {
        ActivitySummary as = (ActivitySummary) summary;
        k = key(as.header, tz, hroffsets);
    }
    else if (summary instanceof NightlySleepSummary) {
        NightlySleepSummary ss = (NightlySleepSummary) summary;
        k = key(ss.header, tz, hroffsets);
    }
    else
        throw new AssertionError();

    // An existing entry with the same key is replaced, so each day, zone and flag combination
    // holds at most one summary.
    map.put(k, summary);
}

public void clear(ActivityStore2 store, EpochPeriod period)
{
    // Both arguments are ignored; the whole map is emptied.
    clear();
}

public void clear()
{
    map.clear();
}

public int size() {
    return map.size();
}

String key(DayRecord dr, TimeZoneAbbrev tz, YesNoOnly hroffsets)
{
	// The byte month and day widen to int, so they append as the same decimal text as in
	// summaryFor.
	return key(dr.year, dr.month, dr.day, tz, hroffsets);
}

String key(int yr, int mo, int da, TimeZoneAbbrev tz, YesNoOnly hroffsets)
{
	// Year, month and day are joined by dots, followed by the toString text of tz and hroffsets;
	// for example 5, 3 and 7 begin the key as "5.3.7.".
	StringBuilder builder = new StringBuilder();

	builder.append(yr).append('.');
	builder.append(mo).append('.');
	builder.append(da).append('.');
	builder.append(tz).append('.');
	builder.append(hroffsets);

	return builder.toString();
}

    /**
     * Entries leave the map only through clear(); insertion order is kept.
     */
    private final LinkedHashMap<String,T> map = new LinkedHashMap<String,T>();
}

//eof
