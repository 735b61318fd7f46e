/*
 * Shows a status strip in which only the idle icon is visible, and reacts to taps on it.
 * onCreateView binds the icon container and the percentage text, and onResume then refreshes the
 * icons, so updateStatusIcon must not run before the view exists. A tap on the strip root pops the
 * fragment back stack. A tap on the icon container unchecks BottomNavFragment's shared static home
 * button, so a bottom bar view must have been created first or that field is null.
 */
package com.valvator.applications.chronometer.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WatchStatusFragment;

public class StatusBarFragment extends Fragment implements View.OnClickListener {
    /**
     * Borrows WatchStatusFragment's simple name, so this class's log lines appear under that tag.
     */
    private static final String TAG = WatchStatusFragment.class.getSimpleName();
    /**
     * Set at every resume from getLatchedActivity; it may be null if the fragment was never
     * attached.
     */
    private Context context;
    private FragmentActivity latchedActivity;
    private ViewGroup statusIconContainer;
    private TextView syncPercentage;

    public FragmentActivity getLatchedActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            this.latchedActivity = activity;
        }
        return this.latchedActivity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.d(TAG, "onCreateView");
        // attachToRoot is false, so the fragment manager attaches the returned view itself.
        View inflate = layoutInflater.inflate(R.layout.fragment_status_bar, viewGroup, false);
        inflate.findViewById(R.id.fragment_status_bar).setOnClickListener(this);
        this.statusIconContainer = (ViewGroup) inflate.findViewById(R.id.status_icon_container);
        this.statusIconContainer.setOnClickListener(this);
        this.syncPercentage = (TextView) inflate.findViewById(R.id.sync_percentage);
        return inflate;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        this.context = getLatchedActivity();
        updateStatusIcon();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    /**
     * Only the child with id status_icon_idle stays visible. Every other child and the percentage
     * become INVISIBLE, so they keep their space and the strip does not reflow. This needs the
     * views bound in onCreateView.
     */
    public void updateStatusIcon() {
        Log.d(TAG, "updateStatusIcon");
        int childCount = this.statusIconContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = this.statusIconContainer.getChildAt(i);
            int visibility = View.INVISIBLE;
            if (childAt.getId() == R.id.status_icon_idle) {
                visibility = View.VISIBLE;
            }
            childAt.setVisibility(visibility);
        }
        this.syncPercentage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.fragment_status_bar) {
            // Pops the top entry of this fragment manager's back stack; the pop is queued and does
            // not happen immediately.
            getFragmentManager().popBackStack();
        } else if (id == R.id.status_icon_container) {
            getFragmentManager();
            // Reads BottomNavFragment's static button, so it acts on the most recently created
            // bottom bar. Every theme branch below sets the same alpinerx drawable.
            if (BottomNavFragment.homeButton.isChecked()) {
                Log.d(TAG, "homewatch is checked: true");
                BottomNavFragment.homeButton.setChecked(false);
                String THEME = "newFc";
                if (THEME.equals("alpinerX")) {
                    BottomNavFragment.homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                } else if (THEME.equals("hybrid")) {
                    BottomNavFragment.homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                } else {
                    BottomNavFragment.homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                }
            } else {
                Log.d(TAG, "homewatch is not checked: false");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
    }
}
