/*
 * A three-wheel height picker that keeps one height both as feet plus inches and as whole
 * centimeters, starting from the user's stored height. The left and right wheels carry feet and
 * inches for imperial mode, and the center wheel carries centimeters for metric mode. The radio
 * choice switches which wheels are shown and saves the mode in AppPreferences. Each wheel change
 * updates the fields of the active mode and recomputes the other unit, so getHeightCm reflects
 * whichever unit the user edited.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.view.View;

import com.telnonex.band.Database;

public class HeightPicker extends RadioNumberPicker implements RadioNumberPicker.OnValueChangedListener
{
    HeightPicker(Activity a)
    {
        super(a);

        //noinspection ResourceType
        setOnValueChangedListener(this);
        //noinspection ResourceType
        setRadioText(R.string.text_height_feet,R.string.text_height_cm);

        // The stored height is in meters; for example, 1.75 m gives 175 cm, which rounds to 69 in
        // and is split below into 5 ft 9 in, while cm stays 175.
        final float Centimeters = (float) (Database.database().userConfig().user().heightMeters() * 100d);

        //noinspection ResourceType
        inches = Math.round(Centimeters * 0.393701F);

        feet   = inches / 12;
        inches = inches - feet * 12;
        cm     = Math.round(Centimeters);

        // Bounds are 3 to 7 ft, 91 to 241 cm and 0 to 11 in, each passed with the value just
        // derived.
        setLeftRange  (3, 7, feet);
        setCenterRange(91,241,cm);
        setRightRange (0, 11, inches);
        setWrapSelectorWheels(false);

        if (!AppPreferences.isMetricHeight())
            checkLeft(); //imperial
        else
            checkRight(); //metric
    }

    /**
     * Imperial mode shows the feet and inch wheels and reloads them from the fields, which hold
     * the last value converted from either mode.
     */
    protected void onRadioLeftChecked (RadioNumberPicker view)
    {
        setVisibility(View.VISIBLE,View.GONE,View.VISIBLE);
        //noinspection ResourceType
        getNpLeft().setValue(feet);
        getNpRight().setValue(inches);
        AppPreferences.setMetricHeight(false); //imperial
    }
    /**
     * Metric mode shows only the center wheel; the side wheels use INVISIBLE, so they keep their
     * layout space, unlike the center wheel, which uses GONE in imperial mode.
     */
    protected void onRadioRightChecked(RadioNumberPicker view)
    {
        //noinspection ResourceType
        setVisibility(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
        getNpCenter().setValue(cm);
        AppPreferences.setMetricHeight(true); //metric
    }

    protected String formatLeftPicker(int value)
    {
        return String.format("%d %s",value,getContext().getResources().getString(R.string.text_height_ft));
    }

    protected String formatCenterPicker(int value)
    {
        return String.format("%d %s",value,getContext().getResources().getString(R.string.text_height_cm));
    }

    protected String formatRightPicker(int value)
    {
        return String.format("%d %s",value,getContext().getResources().getString(R.string.text_height_in));
    }

    /**
     * Reads the mode from AppPreferences; for example, metric 180 cm gives round(70.87) = 71 in,
     * which is 5 ft 11 in, and imperial 5 ft 9 in gives round(69 * 2.54 = 175.26) = 175 cm.
     */
    public void onValueChanged(int left, int center, int right)
    {
        if (AppPreferences.isMetricHeight()) //metric
        {
            cm  = center;
            //noinspection ResourceType
            inches = Math.round(cm * 0.393701F);
            feet = inches / 12;
            inches = inches - feet * 12;
        }
        else //imperial
        {
            feet    = left;
            inches  = right;
            //noinspection ResourceType
            cm      = Math.round((feet * 12 + inches) * 2.54F);
        }
    }

    /**
     * Returns the whole-centimeter field, which onValueChanged keeps current in both modes.
     */
    public double getHeightCm()
    {
        return cm;
    }

    /**
     * These fields are shared by the constructor, the radio handlers and onValueChanged; after
     * each split, inches holds the remainder below 12.
     */
    int feet;
    int inches;
    int cm;
}
