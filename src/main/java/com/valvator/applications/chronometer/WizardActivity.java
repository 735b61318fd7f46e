/*
 * Runs a step-by-step setup flow as a stack of WizardScreen fragments, shown one at a time in the
 * content area with a navigation fragment at the bottom. pushScreen adds and shows a step. Back
 * first lets the current step handle it, then falls back to the previous step. wizardDone records
 * that the wizard is complete, hands off to the next activity and finishes this one.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import java.util.Stack;

public class WizardActivity extends ActivityBase {

    private Stack<WizardScreen> screenStack = new Stack<WizardScreen>();
    private WizardNavigationFragment bottomFragment = new WizardNavigationFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate and setContentView, so the theme is in place when the
        // layout is inflated.
        AppPreferences.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_layout);

        View bottom = findViewById(R.id.wizard_bottom_nav);
        bottom.setVisibility(View.GONE);

        // StartFragment is the first and lowest entry on the stack.
        screenStack.push(new StartFragment());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.wizard_content, getCurrentScreen());
        ft.replace(R.id.main_layout, bottomFragment);
        ft.commit();
        bottomFragment.updateAll();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    final void wizardBack() {
        WizardScreen curScreen = getCurrentScreen();
        // A return of true means the screen handled Back itself and the stack is left unchanged.
        // With one screen left there is nothing to pop, and onBackPressed never calls this method
        // in that case.
        if ( curScreen.onWizardBack() == false ) {
            if ( screenStack.size() > 1 ) {
                screenStack.pop();
                WizardScreen newScreen = getCurrentScreen();
                showScreen(newScreen);
            } else {
                throw new AssertionError();
            }
        }
        // Refreshed after every back step, including one the screen handled itself.
        bottomFragment.updateAll();
    }

    public void wizardDone() {
        AppPreferences.setWizardDone();

        ChronometerApplication.launchAppropriateActivity(this);
        finish();
    }

    public boolean isFirst() {
        int size = screenStack.size();
        return size == 1;
    }

    public void pushScreen(WizardScreen ws) {
        screenStack.push(ws);
        showScreen(ws);
    }

    /**
     * Uses replace without a fragment back stack, so steps are tracked only by screenStack.
     */
    private void showScreen(WizardScreen screen) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.wizard_content, screen);
        ft.commit();
    }


    @Override
    public void onBackPressed() {
        // On the first screen Back goes to the default handling, which by default finishes the
        // activity.
        if ( isFirst() ) {
            super.onBackPressed();
        } else {
            wizardBack();
        }
    }

    public WizardScreen getCurrentScreen() {
        return screenStack.peek();
    }

    public void updateBottom() {
        bottomFragment.updateAll();
    }

    public Button getNextButton() {
        // Lets screens reach the navigation fragment's Next button.
        return bottomFragment.buttonNext;
    }

}
