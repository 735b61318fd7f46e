/*
 * Shows theme buttons and applies the theme named by the tapped button's String tag. onCreateView
 * walks the whole inflated tree, so every Button, however deeply nested, gets this fragment as its
 * click listener. A choice either takes the theme from the primary device or stores the tag as the
 * theme. It then pops back to the home screen and recreates the activity.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

/**
 * Choose the application theme. Clicking on any of the Buttons and the theme will change! The automatic option
 * uses the theme of the primary device.
 */
public class ThemeListFragment extends BaseScreen implements View.OnClickListener {

    public static final String USE_DEBUG_LAYOUT = "USE_DEBUG_LAYOUT";

    private View root;
    private boolean useDebugLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the flag keeps its default of false.
        Bundle args = getArguments();
        if (null != args) {
            useDebugLayout = args.getBoolean(USE_DEBUG_LAYOUT, false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.widget_theme_list, container, false);
        walkViewsAndSetClickListener(root);
        return root;
    }

    private void walkViewsAndSetClickListener(View root) {
        // Recurses depth-first through view groups; a leaf that is a Button gets the listener, and
        // any other leaf is left alone.
        if (root instanceof ViewGroup) {
            ViewGroup ride = (ViewGroup) root;
            for (int ii = 0, MAXii = ride.getChildCount(); ii < MAXii; ii++) {
                walkViewsAndSetClickListener(ride.getChildAt(ii));
            }
        } else if (root instanceof Button) {
            root.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.title_theme_picker));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void updateAll() {}


    @Override
    public void onClick(View v) {
        // Buttons without a String tag show a toast and change nothing. The tag is compared with
        // the theme_picker_automatic string, so that resource must match the automatic button's
        // tag. Any other tag is passed to AppPreferences.setTheme as it is.
        final String tag;
        final Object o = v.getTag();
        if (o instanceof String) {
            tag = (String) o;
        } else {
            tag = null;
        }
        if (null == tag) {
            Toast.makeText(getLatchedActivity(), "No tag set!", Toast.LENGTH_SHORT).show();
        } else if (tag.equals(getString(R.string.theme_picker_automatic))) {
            FragmentActivity activity = getLatchedActivity();
            // Returns without any change if the fragment is not attached to an activity.
            if (null == activity) return;
            WatchHelper.setThemeForPrimaryDevice(activity);
            setTheme();
        } else {
            AppPreferences.setTheme(tag);
            setTheme();
        }
    }

    private void setTheme() {
        // Pops the fragment stack to home before recreating, so the rebuilt activity starts from
        // the home screen with the new theme.
        WatchHelper.popToHome(getFragmentManager());
        getLatchedActivity().recreate();
    }

}
