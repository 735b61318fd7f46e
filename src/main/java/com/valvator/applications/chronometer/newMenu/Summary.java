/*
 * Base screen that runs either as a step inside WizardNewActivity or on its own. Each navigation
 * method asks isWizardChild, which checks the attached activity's type, and then hands the call to
 * the wizard activity or to BaseScreen. Subclasses override onWizardNext, which otherwise throws
 * AssertionError, and the two button hooks, which default to doing nothing.
 */
package com.valvator.applications.chronometer.newMenu;

import android.widget.Button;

import com.valvator.applications.chronometer.BaseScreen;

public abstract class Summary extends BaseScreen
{

    public Summary()
    {
    }

    public void onWizardNext()
    {
        throw new AssertionError();
    }

    public boolean isWizardChild()
    {
        return getLatchedActivity() instanceof WizardNewActivity;
    }

    @Override
    public void showScreen(BaseScreen basescreen)
    {
        // In a wizard the target is cast to Summary, so a screen of another BaseScreen type fails
        // here.
        if (isWizardChild())
            ((WizardNewActivity)getLatchedActivity()).pushScreen((Summary)basescreen);
        else
            super.showScreen(basescreen);
    }

    public void finishWizard()
    {
        if (isWizardChild())
            ((WizardNewActivity)getLatchedActivity()).wizardDone();
    }

    public void updateBottom()
    {
        if (isWizardChild())
            ((WizardNewActivity)getLatchedActivity()).updateBottom();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateBottom();
    }

    @Override
    public void finish()
    {
        if (isWizardChild())
            ((WizardNewActivity)getLatchedActivity()).wizardBack();
        else
            super.finish();
    }

    public boolean onWizardBack()
    {
        return false;
    }

    public void setupWizardBackButton(Button button)
    {
    }

    public void setupWizardNextButton(Button button)
    {
    }
}
