/*
 * Sleep tips whose candidates are filtered by the profile of the band database's user.
 */
package com.telnonex.i.tips;

import com.telnonex.band.Database;
import com.telnonex.coach.UserProfile;

public class ProfiledSleepTips extends SleepTips {

    public ProfiledSleepTips(String tipsFilename) {
        super(tipsFilename);
    }

    @Override
    protected UserProfile getUserProfile() {
        com.telnonex.band.UserProfile user = Database.database().userConfig().user();
        // Scales the stored seconds to the milliseconds UserProfile expects.
        long birthDate = user.birthDate() * 1000L;
        return new UserProfile(user.weightKg(), user.heightMeters(), birthDate, user.isFemale());
    }

}
