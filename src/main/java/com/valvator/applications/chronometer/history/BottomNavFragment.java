/*
 * Builds a bottom navigation bar of checkable buttons and a brand logo, and keeps the buttons'
 * checked states and background drawables in step as the user taps them. onCreateView binds the
 * buttons, styles them for a theme string, hides buttons according to the current watch device and
 * registers this fragment as the click listener. onResume and onClick repeat the device check.
 * Each theme local is the literal "newFc", so no alpinerX or hybrid branch is ever taken. The home
 * button sits in a static field that StatusBarFragment also reads and unchecks, so both fragments
 * act on that one view.
 */
package com.valvator.applications.chronometer.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.telnonex.band.Device;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WatchModelHelper;

public class BottomNavFragment extends Fragment implements View.OnClickListener {
    /**
     * Static and public so StatusBarFragment can reach it. Each onCreateView overwrites it, so it
     * points at the home button of the most recently inflated bar. It is null until the first
     * onCreateView runs.
     */
    public static CompoundButton homeButton;
    /**
     * Assigned only in onCreateView, so it is null in any log call made before the first view is
     * created.
     */
    private static String TAG;
    private CompoundButton extrasButton;
    private CompoundButton homeCalendar;
    private CompoundButton homeStrap;
    private CompoundButton homeWatch;
    /**
     * Holds the last non-null activity, so getLatchedActivity can still return one while the
     * fragment is detached.
     */
    private FragmentActivity latchedActivity;
    private View root;

    /**
     * Returns the current activity when attached and refreshes the latch; otherwise it returns the
     * remembered one, or null if the fragment was never attached.
     */
    public FragmentActivity getLatchedActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            this.latchedActivity = activity;
        }
        return this.latchedActivity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // manager adds the returned view itself.
        this.root = layoutInflater.inflate(R.layout.fragment_bottom_nav, viewGroup, false);
        TAG = "FragmentBottom";
        ImageView img_home_logo = (ImageView) this.root.findViewById(R.id.brand_logo);
        img_home_logo.setOnClickListener(this);
        this.extrasButton = (CompoundButton) this.root.findViewById(R.id.extras_button);
        this.homeWatch = (CompoundButton) this.root.findViewById(R.id.watch);
        this.homeStrap = (CompoundButton) this.root.findViewById(R.id.strap);
        this.homeCalendar = (CompoundButton) this.root.findViewById(R.id.chrono);
        homeButton = (CompoundButton) this.root.findViewById(R.id.home);
        String THEME = "newFc";
        Log.d(TAG, THEME);
        // 65535 is the largest char value and matches no case label, so any theme that is not
        // recognised falls through to default.
        char themeIndex = 65535;
        int hashCode = THEME.hashCode();
        // The hash comparison is only a quick pre-filter; equals decides the match, so a hash
        // collision cannot pick the wrong branch.
        if (hashCode != -1202757124) {
            if (hashCode == 1921840001 && THEME.equals("alpinerX")) {
                themeIndex = 0;
            }
        } else if (THEME.equals("hybrid")) {
            themeIndex = 1;
        }
        // With THEME = "newFc", neither equals check passes, themeIndex stays 65535 and the
        // default branch runs, checking home with the malta blank drawable.
        switch (themeIndex) {
            case 0:
                this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                homeButton.setChecked(true);
                homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_active);
                break;
            // Unlike the other two branches, this one leaves homeButton's checked state unchanged.
            case 1:
                this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_blank);
                break;
            default:
                this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                homeButton.setChecked(true);
                homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_blank_malta);
                break;
        }
        // Hidden buttons use GONE, so they give up their space in the bar. The same check runs
        // again in onResume and on every click, so the bar follows whichever device is current at
        // that moment.
        Device whichWatchForMyWatch = WatchHelper.whichWatchForMyWatch();
        // With no current device, or any hardware version other than 31, only the strap button is
        // hidden. Version 31 also hides the watch button.
        if (whichWatchForMyWatch != null) {
            if (whichWatchForMyWatch.hardwareVersion() == 31) {
                this.homeStrap.setVisibility(View.GONE);
                this.homeWatch.setVisibility(View.GONE);
            } else {
                this.homeStrap.setVisibility(View.GONE);
            }
        } else {
            this.homeStrap.setVisibility(View.GONE);
        }
        // The bar's own root (fragment_bottom_nav) is registered too, so taps on empty bar space
        // reach onClick. They hit its default case after the device check has run again.
        this.root.findViewById(R.id.extras_button_color).setOnClickListener(this);
        this.root.findViewById(R.id.brand_logo_frame).setOnClickListener(this);
        this.root.findViewById(R.id.home_margin).setOnClickListener(this);
        this.root.findViewById(R.id.fragment_bottom_nav).setOnClickListener(this);
        this.root.findViewById(R.id.calendar).setOnClickListener(this);
        // The stored theme is only logged; the logo choice below uses the local literal instead.
        Log.d("getBrandID", AppPreferences.getTheme());
        String logoTheme = "newFc";
        char logoIndex = 65535;
        // This switch has a third case for "newFc", and it passes the same arguments as the hybrid
        // case. So the logo is the same whether that case or default is chosen only if 6 and 0
        // give the same result; the code does not show which one runs.
        int logoHashCode = logoTheme.hashCode();
        if (logoHashCode != -1202757124) {
            if (logoHashCode != 104712829) {
                if (logoHashCode == 1921840001 && logoTheme.equals("alpinerX")) {
                    logoIndex = 0;
                }
            } else if (logoTheme.equals("newFc")) {
                logoIndex = 2;
            }
        } else if (logoTheme.equals("hybrid")) {
            logoIndex = 1;
        }
        switch (logoIndex) {
            case 0:
                img_home_logo.setBackground(WatchModelHelper.brandLogoForBrandAndModelNew_bottom(getContext(), 1, 0));
                break;
            case 1:
                img_home_logo.setBackground(WatchModelHelper.brandLogoForBrandAndModelNew_bottom(getContext(), 0, 0));
                break;
            case 2:
                img_home_logo.setBackground(WatchModelHelper.brandLogoForBrandAndModelNew_bottom(getContext(), 0, 0));
                break;
            default:
                // Unrecognised themes pass 6 as the first argument instead of 0 or 1.
                img_home_logo.setBackground(WatchModelHelper.brandLogoForBrandAndModelNew_bottom(getContext(), 6, 0));
                break;
        }
        return this.root;
    }

    /**
     * Re-applies the device-based visibility each time the fragment returns to the foreground,
     * since the current device may have changed while it was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        Device whichWatchForMyWatch = WatchHelper.whichWatchForMyWatch();
        if (whichWatchForMyWatch != null) {
            if (whichWatchForMyWatch.hardwareVersion() == 31) {
                this.homeStrap.setVisibility(View.GONE);
                this.homeWatch.setVisibility(View.GONE);
            } else {
                this.homeStrap.setVisibility(View.GONE);
            }
        } else {
            this.homeStrap.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Works through the static field, so it changes the shared home button even if this instance
     * did not inflate it.
     */
    void setHomeButtonChecked(boolean checked) {
        homeButton.setChecked(checked);
    }

    /**
     * First re-applies device visibility, then dispatches on the clicked view's id. Every case
     * sets backgrounds and returns, so no case falls through into the next.
     */
    @Override
    public void onClick(View view) {
        Device whichWatchForMyWatch = WatchHelper.whichWatchForMyWatch();
        if (whichWatchForMyWatch != null) {
            if (whichWatchForMyWatch.hardwareVersion() == 31) {
                this.homeStrap.setVisibility(View.GONE);
                this.homeWatch.setVisibility(View.GONE);
            } else {
                this.homeStrap.setVisibility(View.GONE);
            }
        } else {
            this.homeStrap.setVisibility(View.GONE);
        }
        // Declared outside the switch but used only by the chrono case. It starts at 65535 so the
        // default branch runs when neither theme matches.
        char chronoIndex = 65535;
        switch (view.getId()) {
            // Logo taps change only background drawables; no button's checked state is touched.
            case R.id.brand_logo:
            case R.id.brand_logo_frame:
                String THEME = "newFc";
                char logoIndex = 65535;
                int hashCode = THEME.hashCode();
                if (hashCode != -1202757124) {
                    if (hashCode == 1921840001 && THEME.equals("alpinerX")) {
                        logoIndex = 0;
                    }
                } else if (THEME.equals("hybrid")) {
                    logoIndex = 1;
                }
                // All three branches give home the alpinerx drawable and differ only in the order
                // the calls are made.
                switch (logoIndex) {
                    case 0:
                        homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                        this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                        this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                        this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                        return;
                    case 1:
                        this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                        this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                        this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                        homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                        return;
                    default:
                        this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                        this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                        this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                        homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                        return;
                }
            // Selects home only when it is not already checked, so a repeated tap does nothing
            // beyond the device check. It unchecks the other four buttons and applies the same
            // theme drawables that onCreateView uses.
            case R.id.home:
            case R.id.home_margin:
                if (!homeButton.isChecked()) {
                    setHomeButtonChecked(true);
                    this.extrasButton.setChecked(false);
                    this.homeWatch.setChecked(false);
                    this.homeStrap.setChecked(false);
                    this.homeCalendar.setChecked(false);
                    homeButton.setChecked(true);
                    String homeTheme = "newFc";
                    char homeIndex = 65535;
                    int homeHashCode = homeTheme.hashCode();
                    if (homeHashCode != -1202757124) {
                        if (homeHashCode == 1921840001 && homeTheme.equals("alpinerX")) {
                            homeIndex = 0;
                        }
                    } else if (homeTheme.equals("hybrid")) {
                        homeIndex = 1;
                    }
                    switch (homeIndex) {
                        case 0:
                            this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                            this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                            this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                            homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_active);
                            return;
                        case 1:
                            this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                            this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                            this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                            homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_blank);
                            return;
                        default:
                            this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                            this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                            this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                            homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_blank_malta);
                            return;
                    }
                } else {
                    return;
                }
            // Checks only the calendar button. With "newFc" the default branch gives it the chrono
            // hybrid drawable and gives home the alpinerx one.
            case R.id.chrono:
                setHomeButtonChecked(false);
                this.extrasButton.setChecked(false);
                this.homeWatch.setChecked(false);
                this.homeStrap.setChecked(false);
                this.homeCalendar.setChecked(true);
                homeButton.setChecked(false);
                String chronoTheme = "newFc";
                if (chronoTheme.equals("alpinerX")) {
                    chronoIndex = 0;
                } else if (chronoTheme.equals("hybrid")) {
                    chronoIndex = 1;
                }
                switch (chronoIndex) {
                    case 0:
                        homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                        this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                        this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active_alpinerx);
                        this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                        return;
                    case 1:
                        this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                        this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                        this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active_hybrid);
                        homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                        return;
                    default:
                        this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                        this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                        this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active_hybrid);
                        homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                        return;
                }
            // Checks only the extras button. The final else matches the hybrid branch, so "newFc"
            // gets the extras hybrid drawable.
            case R.id.extras_button:
            case R.id.extras_button_color:
                setHomeButtonChecked(false);
                homeButton.setChecked(false);
                this.extrasButton.setChecked(true);
                this.homeWatch.setChecked(false);
                this.homeStrap.setChecked(false);
                this.homeCalendar.setChecked(false);
                String extrasTheme = "newFc";
                if (extrasTheme.equals("alpinerX")) {
                    this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_alpinerx);
                    homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                    this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                    this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                    return;
                } else if (extrasTheme.equals("hybrid")) {
                    this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_hybrid);
                    homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                    this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                    this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                    return;
                } else {
                    this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_hybrid);
                    homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                    this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                    this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                    return;
                }
            // Both ids check the strap button, including a tap on the calendar view, even though
            // onCreateView always hides the strap button.
            case R.id.strap:
            case R.id.calendar:
                setHomeButtonChecked(false);
                this.extrasButton.setChecked(false);
                this.homeWatch.setChecked(false);
                this.homeStrap.setChecked(true);
                this.homeCalendar.setChecked(false);
                homeButton.setChecked(false);
                String strapTheme = "newFc";
                // Only the alpinerX theme restyles the other buttons here
                if (strapTheme.equals("alpinerX")) {
                    homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                    this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                    this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                    this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected);
                }
                return;
            // Checks only the watch button. With "newFc" the default branch gives it the watch
            // hybrid active drawable.
            case R.id.watch:
                setHomeButtonChecked(false);
                this.extrasButton.setChecked(false);
                this.homeWatch.setChecked(true);
                this.homeStrap.setChecked(false);
                this.homeCalendar.setChecked(false);
                homeButton.setChecked(false);
                String watchTheme = "newFc";
                char watchIndex = 65535;
                int watchHashCode = watchTheme.hashCode();
                if (watchHashCode != -1202757124) {
                    if (watchHashCode == 1921840001 && watchTheme.equals("alpinerX")) {
                        watchIndex = 0;
                    }
                } else if (watchTheme.equals("hybrid")) {
                    watchIndex = 1;
                }
                switch (watchIndex) {
                    case 0:
                        homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                        this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                        this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                        this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected_active_alpinerx);
                        return;
                    case 1:
                        this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                        this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected_active_hybrid);
                        this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                        homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                        return;
                    default:
                        this.extrasButton.setBackgroundResource(R.drawable.bottom_bar_extras_selected_active);
                        this.homeWatch.setBackgroundResource(R.drawable.bottom_bar_watch_selected_active_hybrid);
                        this.homeCalendar.setBackgroundResource(R.drawable.bottom_bar_chrono_selected_active);
                        homeButton.setBackgroundResource(R.drawable.bottom_bar_home_selected_alpinerx);
                        return;
                }
            // Taps on any other registered view, such as the bar root, only get the device
            // visibility check.
            default:
                return;
        }
    }
}
