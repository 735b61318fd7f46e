/*
 * Reuses the SleepModeFragment screen with the workout recording type and its own layout, and sets
 * the workout description as the title on each resume.
 */
package com.valvator.applications.chronometer;

public class WorkoutScreen extends SleepModeFragment {

    @Override
    protected com.telnonex.band.DataFormat.ActivityType getRecordingType() {
        return com.telnonex.band.DataFormat.ActivityType.WORKOUT;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.description_workout));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.screen_workout;
    }
}
