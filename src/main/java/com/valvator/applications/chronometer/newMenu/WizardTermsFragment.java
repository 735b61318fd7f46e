/*
 * Shows the wizard's terms page: two checkboxes, two legal links, and rows whose visibility
 * depends on a constant variant string. Toggling either checkbox calls updateBottom. Next is
 * refused with a toast until the terms box is ticked. Once it is ticked and data sharing is also
 * ticked, an anonymous-account task is started and the wizard finishes without waiting for it. The
 * links open their URLs in a separate activity when the fragment is a wizard child, or as an
 * in-app screen otherwise.
 */
package com.valvator.applications.chronometer.newMenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.valvator.applications.chronometer.AccountTask;
import com.valvator.applications.chronometer.ActivityWebview;
import com.valvator.applications.chronometer.AppConfig;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WebViewScreen;

public class WizardTermsFragment extends Summary
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private CompoundButton checkBoxAcceptTerms, checkBoxShareData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wizard_terms, container, false);

        checkBoxAcceptTerms = (CompoundButton) view.findViewById(R.id.checkbox_accept_terms);
        // Both checkboxes share one listener, which does not look at which box changed.
        checkBoxAcceptTerms.setOnCheckedChangeListener(this);

        checkBoxShareData = (CompoundButton) view.findViewById(R.id.checkbox_share_data);
        checkBoxShareData.setOnCheckedChangeListener(this);

        view.findViewById(R.id.privacyStatement).setOnClickListener(this);
        view.findViewById(R.id.termsConditions).setOnClickListener(this);
        // show the legal links that fit the app variant
        int i = "newFc".hashCode();
        byte v;
        switch (i){
            case -1070219554:
                if("newFc".equals("mmt365"))
                    v= 0;
                else v=-1;
                break;
            case -1202757124:
                if("newFc".equals("hybrid"))
                    v = 1;
                else v=-1;
                break;
            case 1921840001:
                if("newFc".equals("alpinerX"))
                    v = 2;
                else v=-1;
                break;
            default:
                v=-1;
        }
        // Only variant 1 hides the terms and privacy rows and shows hybridPrivacyRow; 0, 2 and
        // default give the same layout. INVISIBLE keeps the hidden views' space in the layout,
        // unlike GONE.
        switch (v) {
            case 0:
                view.findViewById(R.id.termsRow).setVisibility(View.VISIBLE);
                view.findViewById(R.id.termsConditionsTv).setVisibility(View.VISIBLE);
                view.findViewById(R.id.privacyPolicyTv).setVisibility(View.VISIBLE);
                view.findViewById(R.id.hybridPrivacyRow).setVisibility(View.INVISIBLE);
                break;
            case 1:
                view.findViewById(R.id.termsRow).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.termsConditionsTv).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.privacyPolicyTv).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.hybridPrivacyRow).setVisibility(View.VISIBLE);
                break;
            case 2:
                view.findViewById(R.id.termsRow).setVisibility(View.VISIBLE);
                view.findViewById(R.id.termsConditionsTv).setVisibility(View.VISIBLE);
                view.findViewById(R.id.privacyPolicyTv).setVisibility(View.VISIBLE);
                view.findViewById(R.id.hybridPrivacyRow).setVisibility(View.INVISIBLE);
                break;
            default:
                view.findViewById(R.id.termsRow).setVisibility(View.VISIBLE);
                view.findViewById(R.id.termsConditionsTv).setVisibility(View.VISIBLE);
                view.findViewById(R.id.privacyPolicyTv).setVisibility(View.VISIBLE);
                view.findViewById(R.id.hybridPrivacyRow).setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onWizardNext()
    {
        // Returning here keeps the wizard on this page without starting any account task.
        if (!checkBoxAcceptTerms.isChecked()) {
            Toast.makeText(getLatchedActivity(), R.string.need_accept_terms, Toast.LENGTH_LONG).show();
            return;
        }

        if (checkBoxShareData.isChecked()) {
            // The task runs asynchronously, so finishWizard below runs before onSuccess. The
            // account type becomes ANONYMOUS only when creation succeeds, and onError does
            // nothing.
            new AccountTask(this, AccountTask.Operation.CREATE_ANONYMOUS_ACCOUNT) {
                @Override
                public void onSuccess() {
                    AppPreferences.setUserAccountType(AppPreferences.AccountType.ANONYMOUS);
                }

                @Override
                public void onError() {
                }
            }.execute();
        }

        finishWizard();
    }

    @Override
    public void setupWizardNextButton(Button button)
    {
        button.setText(R.string.ok);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        updateBottom();
    }

    @Override
    public void onClick(View v)
    {
        String[] urls = null;

        // The privacy link opens one URL from a string resource, and the terms link opens the list
        // from AppConfig.getUrlsPrivacyPolicy; any other view leaves urls null and nothing opens.
        if (v.getId() == R.id.privacyStatement) {
            urls = new String[] { getResources().getString(R.string.privacyStatement) };
        }
        else if (v.getId() == R.id.termsConditions) {
            urls = AppConfig.getUrlsPrivacyPolicy();
        }

        if (null != urls) {
            // Both paths pass the URLs under the same key, urls, either as an intent extra or as
            // fragment arguments.
            if( this.isWizardChild() ) {
                Intent intent = new Intent( getLatchedActivity( ), ActivityWebview.class );
                intent.putExtra("urls", urls);
                startActivity(intent);
            }
            else {
                Bundle args = new Bundle();
                args.putStringArray("urls", urls);
                showScreen(new WebViewScreen(), args);
            }
        }
    }
}
