/*
 * Supplies sleep statistics from a SleepDataSource under the given name. It builds the user
 * profile from the band database's stored user record, with the birth date scaled to milliseconds.
 */
package com.telnonex.i.sleep;

import com.telnonex.band.Database;
import com.telnonex.coach.UserProfile;

public class ProfiledSleepSource extends SleepStats {

    public ProfiledSleepSource(String name) {
        super(new SleepDataSource(), name);
    }

    @Override
    protected UserProfile getUserProfile() {
        com.telnonex.band.UserProfile user = Database.database().userConfig().user();
        // Database stores birthDate in seconds; java expects millis
        long birthDate = user.birthDate() * 1000L;
        return new UserProfile(user.weightKg(), user.heightMeters(), birthDate, user.isFemale());
    }

}
