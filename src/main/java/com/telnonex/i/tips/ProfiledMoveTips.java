/*
 * Movement tips whose candidate filtering uses the profile of the user stored in the band
 * database.
 */
package com.telnonex.i.tips;

import com.telnonex.band.Database;
import com.telnonex.coach.UserProfile;

public class ProfiledMoveTips extends MoveTips {

    public ProfiledMoveTips(String tipsFilename) {
        super(tipsFilename);
    }

    @Override
    protected UserProfile getUserProfile() {
        com.telnonex.band.UserProfile user = Database.database().userConfig().user();
        // Database stores birthDate in seconds; java expects millis
        long birthDate = user.birthDate() * 1000L;
        return new UserProfile(user.weightKg(), user.heightMeters(), birthDate, user.isFemale());
    }

}
