/*
 * Lets the user pick a body weight in pounds or kilograms as a whole number plus a tenths digit,
 * starting from the weight stored in the user config. The weight is kept in both units. The radio
 * buttons switch which whole-number picker is visible and save the unit preference, and both units
 * share the tenths picker. Each value change recomputes kilograms from the pickers for the current
 * unit and passes the result to onWeightChanged.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.view.View;

import com.telnonex.band.Database;

public class WeightPickerDialog extends RadioNumberPicker
    implements RadioNumberPicker.OnValueChangedListener
{
    public WeightPickerDialog(Activity activity)
    {
        super(activity);
        weightKgs = Database.database().userConfig().user().weightKg();
        // One kilogram is about 2.2046 pounds.
        weightLbs = weightKgs * 2.204629898071289;     // kg -> lb

        setRadioText(R.string.radioLbs, R.string.radioKgs);
        setLeftRange(1, 500, (int) Math.round(weightLbs));
        setCenterRange(1, 226, (int) Math.round(weightKgs));
        // The right picker holds a single tenths digit shared by both units.
        setRightRange(0, 9, 0);    //decimal range to round out the weight

        if (!AppPreferences.isMetricWeight())
            checkLeft();
        else
            checkRight();

        setOnValueChangedListener(this);
    }

    @Override
    protected final void onRadioLeftChecked(RadioNumberPicker view)
    {
        AppPreferences.setMetricWeight(false);
        view.getNpCenter().setVisibility(View.GONE);
        view.getNpLeft().setVisibility(View.VISIBLE);
        // Working in tenths splits the whole and decimal parts, so 154.32 lb gives 1543, which
        // shows as 154 and 3.
        long tenthsLbs = Math.round(10 * weightLbs);
        view.getNpLeft().setValue((int)(tenthsLbs / 10));
        view.getNpRight().setValue((int)(tenthsLbs % 10));
    }

    @Override
    protected final void onRadioRightChecked(RadioNumberPicker view)
    {
        AppPreferences.setMetricWeight(true);
        view.getNpLeft().setVisibility(View.GONE);
        view.getNpCenter().setVisibility(View.VISIBLE);
        long tenthsKgs = Math.round(10 * weightKgs);
        view.getNpCenter().setValue((int)(tenthsKgs / 10));
        view.getNpRight().setValue((int)(tenthsKgs % 10));
    }

    @Override
    protected final String formatRightPicker(int value)
    {
        return "." + String.valueOf(value);
    }

    public final float getWeightKgs()
    {
        return (float)weightKgs;
    }

    @Override
    public final void onValueChanged(int oldLeftVal, int centerVal, int decimalVal)
    {
        if (!AppPreferences.isMetricWeight())
        {
            // The unit preference decides which pickers are read; 154 and 3 give 154.3 lb, which
            // is about 69.99 kg.
            double lbs = getNpLeft().getValue() + getNpRight().getValue() / 10.0f;
            weightKgs = lbs * 0.4535920023918152;     // lb -> kg
        }
        else
        {
            weightKgs = (double)(getNpCenter().getValue() + getNpRight().getValue() / 10.0f);
        }
        // Keeps pounds in sync so that switching units shows the converted value.
        weightLbs = weightKgs * 2.204629898071289;

        onWeightChanged(getWeightKgs());
    }

    /**
     * Subclasses override this to receive the new weight in kilograms; by default it does nothing.
     */
    protected void onWeightChanged(double kgs) {}

    /**
     * The current weight in both units, set by the constructor and by onValueChanged.
     */
    double weightKgs = 0d;
    double weightLbs = 0d;
}
