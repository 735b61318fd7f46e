/*
 * Activity stat coach whose user profile comes from the band database's stored user config,
 * converted into the coach library's UserProfile.
 */
package com.telnonex.i.sleep;

import com.telnonex.band.Database;
import com.telnonex.coach.UserProfile;

public class ProfileStatCoach extends ActivityCoachCalculator {

    public ProfileStatCoach(String statsFilename) {
        super(new ActivityCalculation(), statsFilename);
    }

    @Override
    protected UserProfile getUserProfile() {
        com.telnonex.band.UserProfile prof = Database.database().userConfig()
                .user();
        // The birth date is multiplied by 1000 in long arithmetic before it is passed on.
        return new UserProfile(prof.weightKg(), prof.heightMeters(),
                prof.birthDate() * 1000L, prof.isFemale());
    }

}
