/*
 * Builds and searches the list of time zones offered for picking. getSortedZones turns the zone
 * ids in one string array resource, plus extra entries from a second array, into ZoneInfo objects
 * evaluated at one instant, then orders them with ZoneComparator by offset or by name. Each
 * ZoneInfo precomputes display strings, lowercased search copies and SpannableStrings. matches
 * highlights query hits in those spannables with the shared searchResultSpan, which init creates
 * from a Context. Country and city names come from string resources found by reflection on field
 * names derived from the zone id.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

public class TimeZones {

    /**
     * Creates the single span that matches and clearMatch attach to and remove from every
     * ZoneInfo, so it runs before any search.
     */
    public static void init(Context ctx) {
        searchResultSpan = new TextAppearanceSpan(ctx, R.style.search_result);
    }

    public static ArrayList<ZoneInfo> getSortedZones(Context ctx, boolean sortByName) {
        return getSortedZones(ctx, sortByName, System.currentTimeMillis());
    }

    /**
     * Offsets, zone names and display offsets are all taken at the instant when, so a zone shows
     * its daylight or standard values for that moment. Fake zones are appended before sorting so
     * they interleave with the real ones.
     */
    public static ArrayList<ZoneInfo> getSortedZones(Context ctx, boolean sortByName, long when) {
        String[] tzids = ctx.getResources().getStringArray(R.array.zones);
        ArrayList<ZoneInfo> trimmed = new ArrayList<ZoneInfo>(tzids.length);

        for (String tzid : tzids) {
            trimmed.add(new ZoneInfo(DateTimeZone.forID(tzid), when, ctx));
        }

        trimmed.addAll(getFakeZones(ctx, when));

        TimeZones.ZoneComparator comparator = new TimeZones.ZoneComparator(when, sortByName);
        Collections.sort(trimmed, comparator);
        return trimmed;
    }

    /**
     * Each fake entry keeps a real zone for offsets and names but carries its own id and city
     * name. realOrFakeId then returns the fake id instead of the real zone id.
     */
    public static ArrayList<FakeZoneInfo> getFakeZones(Context ctx, long when) {
        ArrayList<FakeZoneInfo> fakeZones = new ArrayList<FakeZoneInfo>();
        String[] fakeData = ctx.getResources().getStringArray(R.array.fake_zones);
        // A length not divisible by three means the tuples are misaligned, so loading stops with
        // an error rather than pairing the wrong fields.
        if (fakeData.length % 3 != 0) {
            throw new AssertionError("List must contain 3-tuples!");
        }
        // each entry is a tuple of (fake id, real tz id, city name)
        for (int i = 0; i < fakeData.length - 2; i += 3) {
            String fakeId = fakeData[i];
            String realTzId = fakeData[i + 1];
            String cityName = fakeData[i + 2];
            DateTimeZone tz = DateTimeZone.forID(realTzId);
            fakeZones.add(new FakeZoneInfo(tz, when, ctx, cityName, fakeId));
        }
        return fakeZones;
    }

    /**
     * Returns null when DateTimeZone.a gives null for the id.
     */
    public static ZoneInfo zoneForId(String tzid, long when, Context ctx) {
        DateTimeZone tz = DateTimeZone.forID(tzid);
        if (tz == null) {
            return null;
        }
        return new ZoneInfo(tz, when, ctx);
    }

    public static class FakeZoneInfo extends ZoneInfo {
        public final String fakeId;

        /**
         * The city is passed to the ZoneInfo constructor, so it replaces any city looked up from
         * resources for the real zone id.
         */
        private FakeZoneInfo(DateTimeZone tz, long when, Context ctx, String city, String fakeId) {
            super(tz, when, ctx, city);
            this.fakeId = fakeId;
        }

        @Override
        public String realOrFakeId() {
            return fakeId;
        }
    }
    /**
     * Orders zones west to east by current offset unless sortByName is set, then by city name,
     * falling back to the display name when either city is null.
     */
    public static class ZoneComparator implements Comparator<TimeZones.ZoneInfo> {
        public final boolean sortByName;
        public final long when;

        public ZoneComparator() {
            this(System.currentTimeMillis());
        }

        public ZoneComparator(long when) {
            this(when, false);
        }

        public ZoneComparator(long when, boolean sortByName) {
            this.when = when;
            this.sortByName = sortByName;
        }

        @Override
        public int compare(TimeZones.ZoneInfo a, TimeZones.ZoneInfo b) {
            if (a == b) {
                return 0;
            }
            if (!sortByName) {
                // getOffset is in milliseconds, so a zone at +01:00 compared with one at +05:30
                // gives 3600000 - 19800000, a negative delta, and the +01:00 zone sorts first.
                int delta = a.tz.getOffset(when) - b.tz.getOffset(when);
                if (delta != 0)
                {
                    return delta;
                }
            }

            // When both sides have a city, they are compared by city name; otherwise display names
            // are compared, even if one side has a city.
            if ((a.cityName == null) || (b.cityName == null)) {
                return a.displayName.compareTo(b.displayName);
            } else {
                return a.cityName.compareTo(b.cityName);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o == this;
        }
    }

    /**
     * Holds one zone's display and search data, all fixed at construction for a single instant.
     * The Spannable fields are shared mutable state that matches and clearMatch change in place.
     */
    public static class ZoneInfo {
        public final DateTimeZone tz;
        public final String displayName;
        public final String zoneName;
        public final String displayOffset;
        public final String countryName;
        public final String cityName;
        public final String combinedCityCountry;
        public final SpannableString displayOffsetSpannable;
        public final SpannableString zoneNameSpannable;
        public final SpannableString countryNameSpannable;
        public final SpannableString cityNameSpannable;
        public final SpannableString combinedCityCountrySpannable;

        private final String zoneNameMatchable;
        private final String displayOffsetMatchable;
        private final String countryNameMatchable;
        private final String cityNameMatchable;

        /**
         * Positions of the country and city inside combinedCityCountry, used to mirror search
         * highlights there. A value of -1 means that part is not shown in the combined text.
         */
        private int countryNameIndex;
        private int cityNameIndex;

        private ZoneInfo(DateTimeZone tz, long when, Context ctx) {
            this(tz, when, ctx, null);
        }

        private ZoneInfo(DateTimeZone tz, long when) {
            this(tz, when, null);
        }

        protected ZoneInfo(DateTimeZone tz, long when, Context ctx, String city) {
            this.tz = tz;
            String id = tz.getID();
            // Derive the display name from the last components of the zone id.
            if (id.contains("/")) {
                // For America/Argentina/Buenos_Aires the parts are America, Argentina and Buenos
                // Aires, giving Buenos Aires, Argentina. For Europe/Paris the result is Paris.
                String[] comps = id.replaceAll("_", " ").split("/");
                int len = comps.length;
                // If the name has multiple components, most likely its a city/region combo
                // Display the last two components:
                if (len > 2) {

                     displayName = comps[len - 1] + ", " + comps[len - 2];
                } else {
                    // Display the city name by default
                     displayName = comps[len - 1];
                }
            } else {
                // Display the zone's own name if the id has no path components.
                 displayName = tz.getName(when);
            }
            // Formatted from the offset at when, for example GMT+05:30.
            this.displayOffset = formatOffset(tz, when);
            // The zone name also depends on when, so it can differ between standard and daylight
            // time.
            this.zoneName = tz.getName(when);

            // Setup country and city info (mostly for the search and title strings)
            if (ctx == null) {
                this.countryName = null;
                this.cityName = null;
            } else {
                this.countryName = countryForId(id, ctx);
                if (city != null) {
                    this.cityName = city;
                } else {
                    String explicitCityName = cityForId(id, ctx);
                    // Without a city resource the display name stands in, so cityName is set
                    // whenever ctx is given.
                    this.cityName = (explicitCityName == null) ? displayName : explicitCityName;
                }
            }

            // If the city name is equal to the country name, then display one of them.
            if ((this.countryName == null) || (this.cityName.equals(this.countryName)) || (this.cityName.endsWith(this.countryName))) {
                this.combinedCityCountry = this.cityName;
                this.countryNameIndex = -1;
                this.cityNameIndex = 0;
            } else {
                // The indices are found in the formatted text, so highlight positions follow the
                // resource's order. If it produced Paris, France, cityNameIndex is 0 and
                // countryNameIndex is 7.
                this.combinedCityCountry = ctx.getResources().getString(R.string.city_comma_country, this.cityName, this.countryName);
                this.cityNameIndex = this.combinedCityCountry.indexOf(this.cityName);
                this.countryNameIndex = this.combinedCityCountry.indexOf(this.countryName);
            }

            // initialize search strings and spannables.
            this.displayOffsetMatchable = this.displayOffset.toLowerCase();
            // A missing country becomes an empty string, so a non-empty query never matches it.
            this.countryNameMatchable = (this.countryName != null) ? this.countryName.toLowerCase() : "";
            this.cityNameMatchable = this.cityName.toLowerCase();
            this.zoneNameMatchable = this.zoneName.toLowerCase();
            this.displayOffsetSpannable = new SpannableString(this.displayOffset);
            this.countryNameSpannable = new SpannableString((this.countryName != null) ? this.countryName : "");
            this.cityNameSpannable = new SpannableString(this.cityName);
            this.zoneNameSpannable = new SpannableString(this.zoneName);
            this.combinedCityCountrySpannable = new SpannableString(this.combinedCityCountry);
        }

        @Override
        public String toString() {
            return displayName;
        }

        public String realOrFakeId() {
            return tz.getID();
        }

        /**
         * Each field is searched with indexOf in its lowercased copy while matchText is used as
         * given, so only lowercase letters in the query can match letters. Every field with a hit
         * gets the span over its first occurrence, and fields without one lose it. An empty query
         * gives index 0 everywhere, so every zone matches with zero-length spans.
         */
        public boolean matches(String matchText) {
            boolean matches = false;
            int matchLen = matchText.length();
            // The combined text is cleared first because it may receive spans from both the
            // country and the city branches below.
            combinedCityCountrySpannable.removeSpan(TimeZones.searchResultSpan);
            int matchIndex = displayOffsetMatchable.indexOf(matchText);
            if (matchIndex != -1) {
                matches = true;
                displayOffsetSpannable.setSpan(TimeZones.searchResultSpan, matchIndex, matchIndex + matchLen, 0);
            } else {
                displayOffsetSpannable.removeSpan(TimeZones.searchResultSpan);
            }
            if ((matchIndex = this.countryNameMatchable.indexOf(matchText)) != -1) {
                matches = true;
                // The same span object is attached to several spannables. On a single spannable,
                // setting a span that is already attached moves it, so in the combined text a city
                // hit replaces an earlier country hit.
                countryNameSpannable.setSpan(TimeZones.searchResultSpan, matchIndex, matchIndex + matchLen, 0);
                if (countryNameIndex != -1) {
                    // Shifts the hit from country-local to combined-text coordinates. A hit at 1
                    // in France, with France at 7, becomes 8.
                    int combinedIndex = countryNameIndex + matchIndex;
                    combinedCityCountrySpannable.setSpan(TimeZones.searchResultSpan, combinedIndex, combinedIndex + matchLen, 0);
                }
            } else {
                countryNameSpannable.removeSpan(TimeZones.searchResultSpan);
            }
            if ((matchIndex = this.cityNameMatchable.indexOf(matchText)) != -1) {
                matches = true;
                cityNameSpannable.setSpan(TimeZones.searchResultSpan, matchIndex, matchIndex + matchLen, 0);
                if (cityNameIndex != -1) {
                    int combinedIndex = cityNameIndex + matchIndex;
                    combinedCityCountrySpannable.setSpan(TimeZones.searchResultSpan, combinedIndex, combinedIndex + matchLen, 0);
                }
            } else {
                cityNameSpannable.removeSpan(TimeZones.searchResultSpan);
            }

            if ((matchIndex = this.zoneNameMatchable.indexOf(matchText)) != -1) {
                matches = true;
                zoneNameSpannable.setSpan(TimeZones.searchResultSpan, matchIndex, matchIndex + matchLen, 0);
            } else {
                zoneNameSpannable.removeSpan(TimeZones.searchResultSpan);
            }
            return matches;
        }

        /**
         * Removes the shared span from all five spannables, undoing any highlight left by matches.
         */
        public void clearMatch() {
            combinedCityCountrySpannable.removeSpan(TimeZones.searchResultSpan);
            displayOffsetSpannable.removeSpan(TimeZones.searchResultSpan);
            countryNameSpannable.removeSpan(TimeZones.searchResultSpan);
            cityNameSpannable.removeSpan(TimeZones.searchResultSpan);
            zoneNameSpannable.removeSpan(TimeZones.searchResultSpan);
        }
    }

    /**
     * Europe/Paris becomes the field tzid_to_country_code_europe_paris. That resource's value,
     * lowercased, then names a second field, country_name_ followed by the code, whose string is
     * returned.
     */
    public static String countryForId(String tzid, Context ctx) {
        String countryForZone = null;
        try {
            String zoneMinusCountry = tzid.toLowerCase(Locale.US).replace('/', '_').replace('-', '_');
            String fieldName = "tzid_to_country_code_" + zoneMinusCountry;
            int countryIdentifier = R.string.class.getDeclaredField(fieldName).getInt(null);
            String countryCode = ctx.getResources().getString(countryIdentifier).toLowerCase(Locale.US);
            int countryResource = R.string.class.getDeclaredField("country_name_" + countryCode).getInt(null);
            countryForZone = ctx.getResources().getString(countryResource);
        } catch (NoSuchFieldException ignore) {
            // no country is known for this zone
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return countryForZone;
    }

    /**
     * Uses the same id mangling as countryForId, but with one lookup, and also returns null when
     * the resource itself cannot be loaded.
     */
    public static String cityForId(String tzid, Context ctx) {
        String cityForZone = null;
        try {
            String zoneMinusCountry = tzid.toLowerCase(Locale.US).replace('/', '_').replace('-', '_');
            String fieldName = "tzid_to_city_name_" + zoneMinusCountry;
            int countryIdentifier = R.string.class.getDeclaredField(fieldName).getInt(null);
            cityForZone = ctx.getResources().getString(countryIdentifier);
        } catch (Resources.NotFoundException ignore) {
            // no city is known for this zone
        } catch (NoSuchFieldException ignore) {
            // no city is known for this zone
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return cityForZone;
    }

    /**
     * Equal only if both zones agree on tz.b and tz.c at now, at tz.nextTransition(now), and at tz.h of that.
     */
    private static boolean fuzzyEquals(DateTimeZone tz1, DateTimeZone tz2) {
        if ((tz1 == null) || (tz2 == null)) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (!tz1.getName(now).equals(tz2.getName(now))) {
            return false;
        }
        // Names that are only an offset string such as GMT+05:30 are rejected even when both zones
        // share them.
        if (offsetStringPattern.matcher(tz1.getName(now)).matches()) {
            return false;
        }
        if (tz1.getOffset(now) != tz2.getOffset(now)) {
            return false;
        }
        long nt1 = tz1.nextTransition(now);
        long nt2 = tz2.nextTransition(now);
        if (nt1 != nt2) {
            return false;
        }
        if (!tz1.getName(nt1).equals(tz2.getName(nt2))) {
            return false;
        }
        if (tz1.getOffset(nt1) != tz2.getOffset(nt2)) {
            return false;
        }
        long nnt1 = tz1.nextTransition(nt1);
        long nnt2 = tz2.nextTransition(nt2);
        if (nnt1 != nnt2) {
            return false;
        }
        if (!tz1.getName(nnt1).equals(tz2.getName(nnt2))) {
            return false;
        }
        if (tz1.getOffset(nnt1) != tz2.getOffset(nnt2)) {
            return false;
        }
        return true;
    }

    public static void generateAndDumpFilteredZones() {
    }

    /**
     * getOffset returns milliseconds, and the sign is split off before dividing. For -12600000,
     * the absolute value gives 3 hours and a 1800000 remainder, which is 30 minutes, producing
     * GMT-03:30.
     */
    public static final String formatOffset(DateTimeZone tz, long now) {
        int offsetInMinutes = tz.getOffset(now);
        int offsetInDegrees = (offsetInMinutes >= 0) ? offsetInMinutes : -offsetInMinutes;
        int hours = offsetInDegrees / (60 * 60 * 1000);
        int minutes = (offsetInDegrees % (60 * 60 * 1000)) / (60 * 1000);
        return String.format("GMT%c%02d:%02d", (offsetInMinutes >= 0) ? '+' : '-', hours, minutes);
    }

    /**
     * Matches up to three uppercase letters, a sign, then hh:mm, as in GMT+05:30 or +05:30.
     */
    private static final Pattern offsetStringPattern = Pattern.compile("\\p{Upper}{0,3}[-+]\\d\\d:\\d\\d");
    private static final Pattern tlaPattern = Pattern.compile("\\p{Upper}{0,3}");
    public static TextAppearanceSpan searchResultSpan;
}
