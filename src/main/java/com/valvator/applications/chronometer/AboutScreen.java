/*
 * Shows the about screen. Each time the view is created, it inflates the layout and fills the
 * version label with the app version and the library version on two lines. On resume it sets the
 * screen title.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.band.BuildInfo;

public class AboutScreen extends BaseScreen implements View.OnClickListener {

    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.about_screen, container, false);
        ((TextView)root.findViewById(R.id.versionLabel)).setText("App version: " + Version.getVersionString() + "\nLib version: " + BuildInfo.getVersionString());
        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        updateAll();

        setTitle(getString(R.string.MainActivity_about));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    private void updateAll() {
    }
    @Override
    public void onClick(View v) {
    }
}
