package com.valvator.applications.chronometer;

import android.widget.Button;

/**
 * This is a class that screens can extend depending on whether they will be used in the wizard.
 */
public abstract class WizardScreen extends BaseScreen {

    /**
     * Called when the next button is pressed in the wizard.
     */
    public void onWizardNext() {
        // Screens reached by the wizard's next button must override this.
        throw new AssertionError();
    }

    /**
     * Is this screen running in the wizard?
     */
    public boolean isWizardChild() {
        return getLatchedActivity() instanceof WizardActivity;
    }

    /**
     * Display the screen, inside the wizard when running in it.
     */
    @Override
    public void showScreen(BaseScreen screen) {
        if (isWizardChild())
            ((WizardActivity) getLatchedActivity()).pushScreen((WizardScreen) screen);
        else
            super.showScreen(screen);
    }

    public void finishWizard() {
        if (isWizardChild()) {
            ((WizardActivity) getLatchedActivity()).wizardDone();
        }
    }

    public void updateBottom() {
        if (isWizardChild()) {
            ((WizardActivity) getLatchedActivity()).updateBottom();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the wizard's bottom bar each time the screen comes back.
        updateBottom();
    }

    /**
     * Needs to override BaseScreen.finish to show the previous screen if necessary
     */
    @Override
    public void finish() {
        if (isWizardChild())
            ((WizardActivity) getLatchedActivity()).wizardBack();
        else
            super.finish();
    }

    public boolean onWizardBack() {
        // By default, back is not handled here.
        return false;
    }

    /**
     * Can be overridden by classes that might not always want to use the next button
     */
    public void setupWizardNextButton(Button btn) {

    }
}
