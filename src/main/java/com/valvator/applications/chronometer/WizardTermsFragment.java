/*
 * Final wizard step, where the user accepts the terms, optionally agrees to share data and opens
 * the policy pages. Finishing requires the accept-terms checkbox. If share-data is checked, an
 * AccountTask creates an anonymous account and, on success, marks the account type ANONYMOUS.
 * Changes to either checkbox call updateBottom. Each link button picks its URLs and opens them in
 * ActivityWebview inside the wizard or in WebViewScreen otherwise, both under the "urls" key.
 */
package com.valvator.applications.chronometer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

public class WizardTermsFragment extends WizardScreen implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private CompoundButton checkBoxAcceptTerms;
    private CompoundButton checkBoxShareData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_terms, container, false);

        checkBoxAcceptTerms = root.findViewById(R.id.check_box_accept_terms);
        checkBoxAcceptTerms.setOnCheckedChangeListener(this);

        checkBoxShareData = root.findViewById(R.id.check_box_share_data);
        checkBoxShareData.setOnCheckedChangeListener(this);

        root.findViewById(R.id.button_privacy_policy).setOnClickListener(this);
        root.findViewById(R.id.button_eula).setOnClickListener(this);
        root.findViewById(R.id.button_cloud_privacy_policy).setOnClickListener(this);

        // the build configuration decides which terms are shown
        switch ("newFc") {
            case "mmt365":
                root.findViewById(R.id.check_box_accept_terms2).setVisibility(View.VISIBLE);
                root.findViewById(R.id.checkbox_terms2_div).setVisibility(View.VISIBLE);
                root.findViewById(R.id.button_cloud_privacy_policy).setVisibility(View.VISIBLE);
                root.findViewById(R.id.textview_terms_sharing_desc).setVisibility(View.INVISIBLE);
                break;

            case "hybrid":
                root.findViewById(R.id.check_box_accept_terms2).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.checkbox_terms2_div).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.button_cloud_privacy_policy).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.textview_terms_sharing_desc).setVisibility(View.VISIBLE);
                break;
            case "alpinerX":
                root.findViewById(R.id.check_box_accept_terms2).setVisibility(View.VISIBLE);
                root.findViewById(R.id.checkbox_terms2_div).setVisibility(View.VISIBLE);
                root.findViewById(R.id.button_cloud_privacy_policy).setVisibility(View.VISIBLE);
                root.findViewById(R.id.textview_terms_sharing_desc).setVisibility(View.INVISIBLE);
                break;
            default:
                //If not specified in config, make visible
                root.findViewById(R.id.check_box_accept_terms2).setVisibility(View.VISIBLE);
                root.findViewById(R.id.checkbox_terms2_div).setVisibility(View.VISIBLE);
                root.findViewById(R.id.button_cloud_privacy_policy).setVisibility(View.VISIBLE);
                root.findViewById(R.id.textview_terms_sharing_desc).setVisibility(View.INVISIBLE);
                break;
        }


        return root;
    }

    @Override
    public void onWizardNext() {
        // Returning here keeps the wizard open until the terms box is checked.
        if (! checkBoxAcceptTerms.isChecked()) {
            Toast.makeText(getLatchedActivity(), R.string.toast_you_must_read_accept_terms, Toast.LENGTH_LONG).show();
            return;
        }

        if (checkBoxShareData.isChecked()) {
            AccountTask task = new AccountTask(this, AccountTask.Operation.CREATE_ANONYMOUS_ACCOUNT) {
                @Override
                public void onError() {

                }

                @Override
                public void onSuccess() {
                    // set the account type
                    AppPreferences.setUserAccountType(AppPreferences.AccountType.ANONYMOUS);
                }
            };
            // execute does not wait, so finishWizard runs right away; the ANONYMOUS type is set
            // later, and only on success, because onError is empty.
            task.execute();
        }

        this.finishWizard();
    }

    @Override
    public void setupWizardNextButton(Button nextButton) {
        nextButton.setText(R.string.button_finish);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Both checkboxes share this listener, and the view and state arguments are ignored.
        updateBottom();
    }

    @Override
    public void onClick(View view) {

        // Stays null for any other view, so nothing is opened.
        String[] urls = null;

        if (view.getId() == R.id.button_eula) {
            urls = new String[] { getResources().getString(R.string.url_eula) };

        } else if(view.getId() == R.id.button_privacy_policy) {
            // The privacy policy can be several URLs, taken from AppConfig.
            urls = AppConfig.getUrlsPrivacyPolicy();

        } else if(view.getId() == R.id.button_cloud_privacy_policy) {
            urls = new String[] { getResources().getString(R.string.privacyStatement) };

        }

        if (urls != null) {

            if (isWizardChild()) {
                // shown inside the wizard: open the pages in a separate activity
                Intent webViewIntent = new Intent(getLatchedActivity(), ActivityWebview.class);
                webViewIntent.putExtra("urls", urls);
                startActivity(webViewIntent);

            } else {
                // Outside the wizard, the pages open as a screen, with the URLs under the same
                // "urls" key as the intent extra.
                Bundle args = new Bundle();
                args.putStringArray("urls", urls);
                showScreen(new WebViewScreen(), args);
            }

        }
    }
}
