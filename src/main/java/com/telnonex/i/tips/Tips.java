package com.telnonex.i.tips;

import com.telnonex.coach.CoachTipCache;
import com.telnonex.coach.UserProfile;
import com.telnonex.logging.AppContext;
import com.telnonex.logging.Logger2;
import com.telnonex.util.FullpowerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

/**
 * Provides access to the properties file that stores tips category, age, and gender together with
 * methods to facilitate choosing appropriate tips based on gender, date of birth, or category.
 */
public abstract class Tips extends CoachTipCache {

    public static final String TRIGGER_STR = "Trigger";
    public static final String TYPE_STR = "Type";
    public static final String CATEGORY_STR = "Category";
    public static final String GENDER_STR = "Gender";
    public static final String AGE_RANGE_STR = "AgeRange";
    public static final String LINK_STR = "Link";

    /**
     * Trigger property values must match these names exactly, since they are parsed with valueOf.
     */
    public enum TipTrigger {
        deepsleepratio, highbmi, durationshort, poor, timetosleep, durationlong, awake, general
    }

    public enum Gender {
        men, women, both
    }

    private static final Logger2 log = Logger2.getLogger(CoachTipCache.class);

    // Suffixes of the preference keys for the last viewed tip
    private final String VIEWED_TIME = "_VIEWED_TIME";
    private final String FIELD = "_FIELD";

    private final String tipsFilename;

    public Tips(String tipsFilename) {
        this.tipsFilename = tipsFilename;
    }

    /**
     * @param id  the id of the tip to check
     * @param age the age of the user in years
     * @return <code>true</code> if the user falls into the age range described by id,
     *	<code>false</code> otherwise.
     */
    private boolean isInAgeRange(String id, int age) {
        // The default "0-1000" lets a tip without AgeRange match any age. Bounds are inclusive, so
        // "18-34" matches both 18 and 34. A value like "18" throws, is logged and does not match.
        String range = getValue(id, AGE_RANGE_STR, "0-1000");

        try {
            String [] minMaxAge = range.split("\\-");
            int minAge = Integer.parseInt(minMaxAge[0]);
            int maxAge = Integer.parseInt(minMaxAge[1]);
            if (age >= minAge && age <= maxAge) {
                return true;
            }
        } catch (Exception e) {
            log.error("Failed to parse age range property '%s' for id '%s'", range, id);
        }

        return false;
    }

    /**
     * @param id  the id of the tip to check
     * @param isFemale <code>true</code> if the user is female, <code>false</code> otherwise
     * @return <code>true</code> if the tip's gender matches the user, <code>false</code> otherwise.
     */
    private boolean isGenderMatching(String id, boolean isFemale) {
        // The value must be exactly men, women or both, matching case. Any other value throws
        // inside the try and the tip does not match.
        String gender = getValue(id, GENDER_STR, Gender.both.name()); // default to both;
        try {
            switch (Gender.valueOf(gender)) {
            case both:
                return true;
            case men:
                return !isFemale;
            case women:
                return isFemale;
            default:
                log.error("Unhandled case '%s'", gender);
            }
        } catch (Exception e) {
            log.error("Failed to parse gender from property '" + gender + "' for id '" + id + "'");
        }
        return false;
    }

    /**
     * @return the name portion of the <code>*_tips.properties</code> filename
     */
    public final String getPropertiesFileName() {
        return tipsFilename;
    }

    @Override
    public Collection<String> getItemCandidates() {
        ArrayList<String> candidateids = new ArrayList<String>();
        UserProfile up = getUserProfile();
        int age = up.getAgeInYearsFromNow();
        boolean isFemale = up.isFemale;

        log.debug("User is "+age+" years old and is "+(isFemale ? "female":"male"));

        // Filter based on the trigger of the tip
        String matchToTrigger = null;
        // A tip qualifies when age and gender match and its trigger is the current one or general.
        // An unknown trigger name throws before the general check, so that tip is skipped.
        // getTrigger() is evaluated again for every id.
        for (String id : getItemIds()) {
            try {
                if (isInAgeRange(id, age) && isGenderMatching(id, isFemale)) {
                    // check whether the trigger of this item matches the requested trigger
                    // If not found in the properties defaults to general.
                    matchToTrigger = getValue(id, TRIGGER_STR, TipTrigger.general.name());

                    if ((matchToTrigger == null || matchToTrigger.isEmpty())) {
                        // default to general
                        matchToTrigger = TipTrigger.general.name();
                    }

                    if (getTrigger() == TipTrigger.valueOf(matchToTrigger) || matchToTrigger.equals(TipTrigger.general.name())) {
                        candidateids.add(id);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Error %s", e);
            }
        }
        // Candidates are returned in random order.
        FullpowerUtils.shuffle(candidateids);
        return candidateids;
    }

    @Override
    protected Properties loadInstalledProperties() throws IOException {
        Properties properties = new Properties();
        // Installed tips files are read as UTF-8.
        InputStream is = AppContext.openAssetsFile(getPropertiesFileName());
        try {
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            properties.load(reader);
        } finally {
            is.close();
        }

        return properties;
    }

    @Override
    protected Properties loadCachedProperties() throws IOException {
        Properties properties = new Properties();

        final File propsFile = new File(AppContext.getCacheDir(), getPropertiesFileName());
        // A missing cache file yields empty properties. An unreadable one is deleted and also
        // yields empty properties.
        if (propsFile.exists()) {
            InputStream is = new FileInputStream(propsFile);
            try {
                properties.load(is);
            } catch (Exception e) {
                // Delete an unreadable cache file
                propsFile.delete();
            } finally {
                is.close();
            }
        }

        return properties;
    }

    @Override
    protected void savePropertiesToCache(Properties properties) throws IOException {
        final File propsFile = new File(AppContext.getCacheDir(), getPropertiesFileName());
        // Any existing cache file is overwritten.
        OutputStream os = new FileOutputStream(propsFile);
        try {
            properties.store(os, "");
        } finally {
            os.close();
        }
    }

    @Override
    protected void setMostRecentViewedItem(String id, Date date) {
        // The viewed time recorded is the current clock time, not the date argument.
        AppContext.setPreference(getPrefix() + VIEWED_TIME, System.currentTimeMillis());
        AppContext.setPreference(getPrefix() + FIELD, id);

    }

    /**
     * Namespaces the preference keys, for example "TIPS_SLEEP_FIELD".
     */
    protected abstract String getPrefix();

    @Override
    protected String getLastViewedItem() {
        // Returns "" when nothing has been viewed yet.
        return (String) AppContext.getPreference(getPrefix() + FIELD, "");
    }

    @Override
    protected Date getLastViewedItemDate() {
        // With nothing stored this is the epoch, from the 0L default.
        return new Date(((Long) AppContext.getPreference(getPrefix() + VIEWED_TIME, 0L)).longValue());
    }

    @Override
    protected void clearLastViewedItem() {
        // Only the viewed time is reset. The stored id is kept.
        AppContext.setPreference(getPrefix() + VIEWED_TIME, 0L);
    }

    protected abstract TipTrigger getTrigger();

}
