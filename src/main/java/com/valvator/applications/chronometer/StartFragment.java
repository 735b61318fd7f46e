/*
 * Start screen offering sign-up and sign-in, used both standalone and as a wizard step. On resume,
 * a stored NORMAL account type swaps it for AccountFragment, while NONE and ANONYMOUS keep it
 * shown. The static skipAccount flag records whether the user pressed the wizard's Skip button or
 * chose sign-up, and is set before the next screen is shown.
 */
package com.valvator.applications.chronometer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class StartFragment extends WizardScreen implements View.OnClickListener {

    // enable account (login/create account) stuff?
    public static final boolean ACCOUNT_ENABLED = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_start, container, false);

        root.findViewById(R.id.button_signup_fragment).setOnClickListener(this);
        root.findViewById(R.id.button_signin_fragment).setOnClickListener(this);

        ImageView image = root.findViewById(R.id.image_watch);
        // Two different literals are compared, so this is false and the watch image always comes
        // from WatchHelper.
        if ("newFc".equals("alpinerX")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    getContext().getApplicationContext());
            int nserial = prefs.getInt("NeedSerialization", 0);
            if (nserial == 1) {
                image.setImageResource(R.drawable.imb_alpine);
            } else {
                WatchHelper.setWatchImage(getLatchedActivity(), image);
            }
        } else {
            WatchHelper.setWatchImage(getLatchedActivity(), image);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Inside the wizard the title is left unchanged; only the standalone screen sets its own.
        if (! isWizardChild()) {
            setTitle(getString(R.string.screen_title_start));
        }

        AppPreferences.AccountType accountType = AppPreferences.getUserAccountType();
        switch (accountType) {
            case NONE:
                // nothing.
                break;
            case ANONYMOUS:
                break;
            case NORMAL:
                // Only signed-in NORMAL users leave this screen automatically; AccountFragment's
                // logout sets NONE before swapping back, so the two screens do not loop.
                swapScreen(new AccountFragment());
                break;
            default:
                // nothing.
                break;
        }
    }

    @Override
    public void setupWizardNextButton(Button nextButton) {
        nextButton.setText(R.string.button_skip);
    }

    /**
     * Static, so the value is shared by every instance and outlives this fragment; it starts true,
     * meaning no account unless sign-up is chosen.
     */
    static boolean skipAccount = true;
    @Override
    public void onWizardNext() {
        // The wizard's Next button is relabelled Skip in setupWizardNextButton, so pressing it
        // marks the account as skipped.
        skipAccount = true;
        showScreen(new ProfileScreen());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_signup_fragment) {
            skipAccount = false;
            // Inside the wizard, sign-up continues to ProfileScreen with skipAccount false;
            // standalone, it opens the sign-up screen directly.
            if(isWizardChild()) {
                showScreen(new ProfileScreen());
            } else {
                showScreen(new AccountSignupFragment());
            }
        } else if (v.getId() == R.id.button_signin_fragment) {
            showScreen(new CloudSignInFragment());
        }
    }

}
