/*
 * Serves time zone names to Joda-Time from java.text DateFormatSymbols, one table per locale. A
 * lookup finds the locale's table, building it through prepForLocale on a miss, then picks a name
 * out of the stored zone-strings row. Tables for up to five locales are kept, and the default
 * locale's table is built when the object is created.
 */
package com.valvator.applications.chronometer;

import java.text.DateFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.tz.DefaultNameProvider;

public class LocaleZoneNameCache extends DefaultNameProvider {

    /**
     * Keyed by locale; each value maps the first element of a zone-strings row to the whole row.
     */
    private Map<Locale, Map<String, String[]>> allLocales = new LocaleMapLruCache();

    /**
     * The map keeps insertion order, so once a sixth locale is added the earliest-inserted one is
     * dropped.
     */
    private class LocaleMapLruCache extends LinkedHashMap<Locale, Map<String, String[]>> {

        @Override
        public boolean removeEldestEntry(Map.Entry<Locale, Map<String, String[]>> eldest) {
            return size() > 5;
        }

    }

    public LocaleZoneNameCache() {
        Locale defaultLocale = Locale.getDefault();
        prepForLocale(defaultLocale);
    }

    private Map<String, String[]> getMap() {
        Locale defaultLocale = Locale.getDefault();
        return getMap(defaultLocale);
    }

    /**
     * Looks the table up again after prepForLocale; the AssertionError is thrown only if it is
     * still absent.
     */
    private Map<String, String[]> getMap(Locale l) {
        Map<String, String[]> stringMap = allLocales.get(l);
        if (stringMap == null) {
            prepForLocale(l);
        }
        stringMap = allLocales.get(l);
        if (stringMap == null) {
            throw new AssertionError("WTF");
        }
        return stringMap;
    }

    /**
     * Builds a locale's table at most once while holding this object's lock. If two rows share a
     * first element, the later row replaces the earlier one.
     */
    public void prepForLocale(Locale locale) {
        synchronized (this) {
            Map<String, String[]> stringMap = allLocales.get(locale);
            if (stringMap == null) {
                stringMap = new LinkedHashMap<String, String[]>();
                DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance(locale);
                String[][] zoneStrings = dateFormatSymbols.getZoneStrings();
                for (String[] utcName : zoneStrings) {
                    stringMap.put(utcName[0], utcName);
                }
                allLocales.put(locale, stringMap);
            }
        }
    }

    @Override
    public String getShortName(Locale l, String utcString, String zoneId) {
        return getShortName(l, utcString, zoneId, true);
    }

    @Override
    public String getName(Locale l, String utcString, String zoneId) {
        return getName(l, utcString, zoneId, true);
    }

    @Override
    public String getShortName(Locale l, String utcString, String zoneId, boolean standard) {
        Map<String, String[]> stringMap = getMap(l);
        String[] localeNames = stringMap.get(utcString);
        // Unknown ids give null here, while getName gives an empty string.
        if (localeNames == null) {
            return null;
        }
        // In a zone-strings row, index 2 is the short standard name and index 4 the short daylight
        // name.
        return standard ? localeNames[2] : localeNames[4];
    }

    @Override
    public String getName(Locale l, String utcString, String zoneId, boolean standard) {
        Map<String, String[]> stringMap = getMap(l);
        String[] localeNames = stringMap.get(utcString);
        if (localeNames == null) {
            return "";
        }
        // Index 1 is the long standard name and index 3 the long daylight name.
        return standard ? localeNames[1] : localeNames[3];
    }

}
