package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.valvator.applications.chronometer.fragments.GoogleFitFragment;
import com.valvator.applications.chronometer.newMenu.MainMenuFragment;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The hub (J2) and the Google Fit export (J25), from a started Main. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * The user signed in to Google and granted Fit's write access: Play services' own sign-in
     * store (its obfuscated names) is given the account, as its sign-in activity would.
     */
    static void signIn(Context context) {
        try {
            GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"expirationTime\":\"" + Long.MAX_VALUE / 2000
                    + "\",\"obfuscatedIdentifier\":\"user\",\"grantedScopes\":["
                    + "\"https://www.googleapis.com/auth/fitness.location.write\","
                    + "\"https://www.googleapis.com/auth/fitness.activity.write\"]}");
            zzp.zzd(context).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        new AppStartTest().tearDown();
    }

    @Test
    public void bottomBarAndMainMenuOpenTheirScreens() {
        Main main = (Main) AppStartTest.startPairedWithToday();
        FragmentManager fm = main.getSupportFragmentManager();
        main.findViewById(R.id.id_extras_icon_text).performClick();
        AppStartTest.idle(500);
        assertTrue(fm.findFragmentById(R.id.fragment_container) instanceof MainMenuFragment);

        RecyclerView menu = main.findViewById(R.id.screen_menu_new_layout_recycler_view);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            TextView title = row.findViewById(R.id.item_content);
            if (title != null && main.getString(R.string.menu_info).equals(title.getText().toString())) {
                row.performClick();
            }
        }
        AppStartTest.idle(500);
        assertTrue(fm.findFragmentById(R.id.main_content_container) instanceof AboutScreen);

        main.findViewById(R.id.id_calendar_icon).performClick();
        AppStartTest.idle(500);
        assertTrue(fm.findFragmentById(R.id.fragment_container) instanceof WorkoutCalendarFragment);

        main.findViewById(R.id.id_home_icon_text).performClick();
        AppStartTest.idle(500);
        assertEquals(0, fm.getBackStackEntryCount());
        assertTrue(fm.findFragmentById(R.id.fragment_container) instanceof HomePagerFragment);
    }

    @Test
    public void googleFitSwitchWritesTheDay() {
        Main main = (Main) AppStartTest.startPairedWithToday();
        // The user has signed in to Google and accepted the Fit dialog before.
        Context context = main.getApplicationContext();
        signIn(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("gf_alpinerx", true).commit();

        BaseScreen.getCurrentScreen().showScreen(new GoogleFitFragment());
        AppStartTest.idle(500);
        RecyclerView toggles = main.findViewById(R.id.recycler_features);
        toggles.getChildAt(0).findViewById(R.id.switch_label).performClick();
        main.onBackPressed();
        List<DataSet> steps = null;
        for (int i = 0; i < 100 && (steps == null || steps.isEmpty()); i++) {
            AppStartTest.idle(100);
            steps = Fitness.HistoryApi.readData(DataType.TYPE_STEP_COUNT_DELTA);
        }
        assertEquals(1, steps.size());
        assertEquals(2500, steps.get(0).getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt());
    }
}
