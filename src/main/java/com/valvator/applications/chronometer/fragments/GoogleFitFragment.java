/*
 * Lets the user opt in to syncing with Google Fit and choose which data to sync. On creation,
 * unless the "gf_alpinerx" preference is true, a consent dialog appears: accepting stores true and
 * requests Fit write permissions, while rejecting stores false and pops the back stack. The list
 * shows two toggles, activity and sleep, read from "gf_activity" and "gf_sleep" and handed to
 * ToggleListAdapter. When the screen pauses and the signed-in account holds the write permissions,
 * a shared client is built in Main.mFitnessClient, and once it connects it starts Main's sync task
 * for each enabled toggle. The disable button turns Fit off for the account, clears the opt-in
 * flag and pops the back stack.
 */
package com.valvator.applications.chronometer.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.ConfigClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.Main;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.list.ListAdapter;
import com.valvator.applications.chronometer.records.FitItem;
import com.valvator.applications.chronometer.records.ToggleListAdapter;
import com.valvator.applications.chronometer.utils.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents a screen to show the details of the Google Fit
 */
public class GoogleFitFragment extends BaseScreen {
    Bundle b;
    /**
     * Request code passed to GoogleSignIn.requestPermissions to identify this permission request
     * in its result.
     */
    int GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 347;
    private RecyclerView mRecyclerView;
    private ListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private Button disableGoogleFit;
    /**
     * Default shared preferences holding the opt-in flag and the two toggle states; fetched lazily
     * so onCreate and onCreateView use the same store.
     */
    private SharedPreferences prefs;

    public GoogleFitFragment() {
    }

    public static GoogleFitFragment newInstance(String param1) {
        return new GoogleFitFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        // The consent dialog appears only when the flag is false or absent, so after accepting,
        // the screen opens straight to the toggles.
        boolean alpiner = prefs.getBoolean("gf_alpinerx", false);
        Log.d("googleFit in Screen", "gf_alpinerx: " + alpiner);
        if (!alpiner) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Not cancelable, so the dialog closes only through accept or reject.
            builder.setCancelable(false);
            builder.setTitle("Google Fit");
            builder.setIcon(R.drawable.google_fit_icon);
            builder.setMessage(getResources().getString(R.string.google_fit_sdk_info));
            builder.setPositiveButton(getResources().getString(R.string.accept),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // commit writes synchronously, so the flag is stored before
                            // permissions are requested.
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("gf_alpinerx", true);
                            edit.commit();
                            buildFitnessClient();


                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.reject),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("gf_alpinerx", false);
                            edit.commit();
                            // Rejecting pops the fragment back stack; the flag stays false, so the
                            // dialog appears again on the next visit.
                            FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
                            fm.popBackStack();
                        }
                    });
            builder.show();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_google_fit, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_features);
        disableGoogleFit = rootView.findViewById(R.id.disableGF);


        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        b = getArguments();

        // Two fixed entries built from prefs; the adapter also receives prefs along with them.
        List<FitItem> itemList = fillUpWithData();
        ToggleListAdapter mAdapter = new ToggleListAdapter(itemList, getContext(), prefs);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));


        // Fit is disabled for the last signed-in account first, then the flag is cleared and the
        // back stack popped.
        disableGoogleFit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnectGoogleFit(getContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("gf_alpinerx", false);
                edit.commit();
                FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
        });
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Exact class-name comparison: inside a ViewPager the title is not changed; otherwise this
        // screen sets its own title.
        final String strClassName = this.getView().getParent().getClass().getName();
        Log.i("XXClassName", strClassName);

        if (!strClassName.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.google_fit_title));
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("googleFit in Screen", "onPause");
        // Syncing starts on pause, and only when the account already holds write access to
        // location samples and activity segments, the same set buildFitnessClient checks.
        FitnessOptions fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType
                        .TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                .build();

        if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getActivity()),
                fitnessOptions)) {
            insertInGoogleFit();
        }

    }

    /**
     * Builds the toggles in fixed order, activity first and sleep second, each defaulting to off
     * when its key is missing.
     */
    private List<FitItem> fillUpWithData() {

        List<FitItem> data = new ArrayList<>();
        boolean activity = prefs.getBoolean("gf_activity", false);
        data.add(new FitItem(getResources().getString(R.string.activity_information), activity));
        boolean sleep = prefs.getBoolean("gf_sleep", false);
        data.add(new FitItem(getResources().getString(R.string.sleep_cycle_information), sleep));

        return data;
    }

    /**
     * Requests the Fit write scopes only when the last signed-in account lacks them; when they are
     * already granted nothing happens here, and the client is built later by onPause.
     */
    private void buildFitnessClient() {
        Log.d("googleFit in Screen", "buildFitnessClient");
        FitnessOptions fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType
                        .TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                .build();

        Scope readScope = new Scope("https://www.googleapis.com/auth/fitness.location.write");
        Scope writeScope = new Scope("https://www.googleapis.com/auth/fitness.activity.write");


        try {
            // Any exception while checking or requesting resets the flag to false and pops the
            // back stack, so the consent dialog is shown again on the next visit.
            if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getActivity()),
                    fitnessOptions)) {
                Log.d("googleFit in Screen", "requestPermissions");
                GoogleSignIn.requestPermissions(
                        this,
                        GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                        GoogleSignIn.getLastSignedInAccount(getActivity()),
                        writeScope, readScope);
            }
        } catch (Exception e) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("gf_alpinerx", false);
            edit.commit();
            FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
            fm.popBackStack();
        }

    }

    /**
     * Returns at once when the flag is false or Main.mFitnessClient is already set, so the shared
     * client is built only once and later pauses reuse it.
     */
    private void insertInGoogleFit() {
        Log.d("googleFit in Screen", "authorized");
        boolean gf_alpinerx = prefs.getBoolean("gf_alpinerx", false);
        Log.d("googleFit in Screen", "gf_alpinerx: " + gf_alpinerx);
        if (gf_alpinerx) {
            if (Main.mFitnessClient != null) {
                return;
            }

            // enableAutoManage ties connect and disconnect to the activity's lifecycle under
            // client id 0, so no explicit connect() call is made; the outcome arrives in
            // onConnected or onConnectionFailed.
            Main.mFitnessClient = new GoogleApiClient.Builder(getContext())
                    .addApi(Fitness.SESSIONS_API)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addConnectionCallbacks(
                            new GoogleApiClient.ConnectionCallbacks() {

                                @Override
                                public void onConnected(Bundle bundle) {
                                    Log.i("googleFit in Screen", "Fitness Connected!!!");

                                    try {
                                        String packageName = Main.packageName;
                                        String appName = Main.appName;
                                        Log.d("googleFit in Screen", "packageName: " + packageName);
                                        Log.d("googleFit in Screen", "appName: " + appName);
                                        // Each sync is gated by its toggle's value at the moment
                                        // of connection, so toggles changed before connecting take
                                        // effect.
                                        boolean gf_activity = prefs.getBoolean("gf_activity", false);
                                        Log.d("googleFit in Screen", "gf_activity: " + gf_activity);
                                        if (gf_activity) {
                                            // A newly created task is still PENDING, so the status
                                            // check lets it run; Main's package and app names are
                                            // passed as its parameters.
                                            Main.FitActivitySyncTask task = new Main.FitActivitySyncTask();
                                            if (task.getStatus() != AsyncTask.Status.RUNNING) {
                                                task.execute(packageName, appName);
                                            }
                                        }
                                        boolean sleep = prefs.getBoolean("gf_sleep", false);
                                        Log.d("googleFit in Screen", "gf_sleep: " + sleep);
                                        if (sleep) {
                                            // The sleep sync has its own try, so a failure while
                                            // starting it is printed without affecting the
                                            // activity sync already started.
                                            try {
                                                Main.SleepSyncTask sleepTask = new Main.SleepSyncTask();
                                                if (sleepTask.getStatus() != AsyncTask.Status.RUNNING) {
                                                    sleepTask.execute(packageName, appName);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    // Only the two known causes are logged; any other cause is
                                    // ignored.
                                    if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                        Log.i("googleFit in Screen", "Connection lost.  Cause: Network Lost.");
                                    } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                        Log.i("googleFit in Screen", "Connection lost.  Reason: Service Disconnected");
                                    }
                                }
                            }
                    )
                    .enableAutoManage(getActivity(), 0, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            Log.i("googleFit in Screen", "Google Play services connection failed. Cause: " +
                                    result.toString());

                        }
                    })
                    .build();

        }

    }

    /**
     * Calls disableFit for the last signed-in account without waiting for its result; any
     * exception is printed, and the caller still clears the flag.
     */
    private void disconnectGoogleFit(Context context) {
        try {
            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context);
            ConfigClient configClient = Fitness.getConfigClient(context, googleSignInAccount);
            configClient.disableFit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
