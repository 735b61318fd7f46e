/*
 * Shows today's step, sleep and combined-goal progress as three rings, with figures read from the
 * band Database for the current calendar day. It also cycles a highlight across the rings while
 * the center text changes to match the highlighted ring. A click handler opens detail screens, and
 * band events trigger a refresh or a firmware check. On resume the fragment may show a firmware
 * reminder or a review request. A chain of AsyncTasks and AccountTask calls moves the account to a
 * new sign-in service. That chain verifies the user's password, creates the new account, changes
 * the password, fetches OAuth tokens and stores the profile uuid, and each step starts only when
 * the one before it succeeds.
 */
package com.valvator.applications.chronometer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.SleepConfig;

public class HomeFragment extends TipScreen implements FragmentManager.OnBackStackChangedListener, View.OnClickListener, BandEventListener {
    /**
     * Drawable id from the theme, drawn behind the activity icon once the day's steps reach the
     * goal. A value of 0 clears the background in updateAll.
     */
    private int activityCompleteBackgroundId;
    /**
     * Latest delayed ring animation posted by updateAll. It is kept so a later refresh can cancel
     * it or let it run if its targets still match.
     */
    private DelayedRingAnimation delayedAnimation;
    /**
     * Please-wait dialog opened by CreateAccountTask.onPreExecute and dismissed in its
     * onPostExecute.
     */
    private AlertDialog dialog;
    /**
     * Non-null while the firmware reminder is showing, and reset to null by that dialog's dismiss
     * listener. The firmware check and onResume both skip their prompts while it is set.
     */
    private AlertDialog firmwareUpdateDialog;
    /**
     * Drawable id from the theme for the central goal icon when the combined ratio reaches 1. A
     * value of 0 means no background.
     */
    private int goalCompleteBackgroundId;
    /**
     * Created in onCreate, so runnables posted to it run on the UI thread. AnimationManager uses
     * it for its timed steps and onStart uses it for the delayed start.
     */
    private Handler handler;
    private View ivPasswordInvalid;
    /**
     * Set by bandEvent when a sync ends, then read and cleared by updateAll. It makes an idle ring
     * animate to the new value instead of jumping to it.
     */
    private boolean justSynced;
    /**
     * Center text inside the rings. Its alpha is faded with the selected ring, and its contents
     * follow AnimationManager's RingState.
     */
    private TextView progressRingCenterText;
    /**
     * Review request dialog while it is shown. Its dismiss listener sets it back to null.
     */
    private AlertDialog reviewDialog;
    private ProgressRing ringGoal;
    private ProgressRing ringSleep;
    private ProgressRing ringSteps;
    private ProgressRing ringSteps_hybrid;
    private View root;
    /**
     * Drawable id from the theme for the sleep icon once the sleep goal is met. A value of 0
     * clears it.
     */
    private int sleepCompleteBackgroundId;

    /**
     * Runnable posted with a delay to animate all three rings to fixed targets. updateAll compares
     * later values against these targets to decide whether to replace it.
     */
    private class DelayedRingAnimation implements Runnable {
        /**
         * Set by cancel(). run() checks it before animating, so a cancelled instance does nothing
         * when its delay expires.
         */
        boolean cancel;
        final float floatGoal;
        final float floatSleep;
        final float floatSteps;
        /**
         * Becomes true when run() executes, even if cancelled. updateAll reads it to learn whether
         * the delay has already elapsed.
         */
        boolean started;

        private DelayedRingAnimation(float steps, float sleep, float goal) {
            this.started = false;
            this.cancel = false;
            this.floatSteps = steps;
            this.floatSleep = sleep;
            this.floatGoal = goal;
        }

        /**
         * Sets started before the cancel check, so once the delay has passed updateAll sees this
         * instance as begun whether or not it animated.
         */
        @Override // java.lang.Runnable
        public synchronized void run() {
            this.started = true;
            if (this.cancel) {
                return;
            }
            HomeFragment.this.ringSteps.animateProgress(this.floatSteps);
            HomeFragment.this.ringSleep.animateProgress(this.floatSleep);
            HomeFragment.this.ringGoal.animateProgress(this.floatGoal);
        }

        /**
         * Any target that moved by more than 0.01 counts as different. For example, a stored steps
         * target of 0.50 against a new 0.505 is not different, but against 0.52 it is.
         */
        public boolean isDifferent(float steps, float sleep, float goal) {
            return Math.abs(steps - this.floatSteps) > 0.01f || Math.abs(sleep - this.floatSleep) > 0.01f || Math.abs(goal - this.floatGoal) > 0.01f;
        }

        /**
         * Only stops a run that has not happened yet. Ring animations already started by run()
         * carry on.
         */
        public void cancel() {
            this.cancel = true;
        }
    }

    /**
     * Password the user typed, saved by submitWithEmail after its sign-in succeeds.
     * change_fp_password later passes it to the CHANGE_PASSWORD operation.
     */
    private String SavePassToUpdate = "";
    /**
     * Raw text of the password field. CreateAccountTask and LoginTask copy it into final fields
     * when they are constructed, so a task already created keeps the value it saw.
     */
    private String passToSend = "";

    /**
     * Fetches the signed-in user's profile with the stored user access token and saves its uuid
     * under kAccountUUID. The returned string is not used by onPostExecute.
     */
    public class FetchUserProfileTask extends AsyncTask<String, Void, String> {
        @Override // android.os.AsyncTask
        protected void onPreExecute() {
        }

        @Override // android.os.AsyncTask
        protected String doInBackground(String... arg0) {
            // Any exception, including a missing uuid field or malformed JSON, is turned into a
            // returned "Exception: ..." string, so nothing propagates off the worker thread.
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeFragment.this.getContext());
                // An absent token gives an empty string, and the request still goes out with a
                // bare "Bearer " header.
                String access_token = prefs.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
                URL getDataURL = new URL("https://sso.accounts.example/api/users/me/profile");
                JSONObject jsonRequest = new JSONObject();
                Log.e("params_user_data", jsonRequest.toString());
                HttpURLConnection conn = (HttpURLConnection) getDataURL.openConnection();
                String bearer = "Bearer " + access_token;
                // Both connect and read time out after 15 seconds, surfacing as an exception
                // caught below.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Authorization", bearer);
                int responseCode = conn.getResponseCode();
                Log.e("params_responseCode", String.valueOf(responseCode));
                // Any status other than 200 stops here with "false : <code>", and the uuid
                // preference is left untouched.
                if (responseCode != 200) {
                    Log.e("error get user data", String.valueOf(responseCode));
                    return new String("false : " + String.valueOf(responseCode));
                }
                // Only the first line of the body is read, so the JSON profile must arrive on one
                // line to parse.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer responseOutput = new StringBuffer("");
                String output = br.readLine();
                if (output != null) {
                    responseOutput.append(output);
                }
                br.close();
                JSONObject jsonObject = new JSONObject(responseOutput.toString());
                String user_uuid = jsonObject.getString("uuid");
                Log.e("uuid", user_uuid);
                // commit() writes synchronously, which is acceptable here because doInBackground
                // already runs off the UI thread.
                prefs.edit().putString("kAccountUUID", user_uuid).commit();
                return responseOutput.toString();
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Creates the account on the new service using the app access token. On HTTP 201 it continues
     * with the password change and the login.
     */
    public class CreateAccountTask extends AsyncTask<String, Void, String> {
        /**
         * Field initializers run when the task object is built on the UI thread, capturing the
         * stored names, email and passToSend at that moment.
         */
        final String firstName = AppPreferences.getUserNameFirst();
        final String lastName = AppPreferences.getUserNameLast();
        final String email = AppPreferences.getUserEmail();
        final String password = HomeFragment.this.passToSend;

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            // The dialog is stored in the shared dialog field so onPostExecute can dismiss it.
            HomeFragment.this.dialog = HomeFragment.this.newDialogBuilder().setTitle(R.string.please_wait).setView(View.inflate(HomeFragment.this.getLatchedActivity(), R.layout.account_account_process, null)).show();
        }

        @Override // android.os.AsyncTask
        protected String doInBackground(String... arg0) {
            try {
                // Uses the app-level token, not the user token that LoginTask stores later.
                String access_token = PreferenceManager.getDefaultSharedPreferences(HomeFragment.this.getContext()).getString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", "");
                URL getDataURL = new URL("https://sso.accounts.example/api/users");
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("email", this.email);
                jsonRequest.put("password", this.password);
                jsonRequest.put("firstname", this.firstName);
                jsonRequest.put("lastname", this.lastName);
                HttpURLConnection conn = (HttpURLConnection) getDataURL.openConnection();
                String bearer = "Bearer " + access_token;
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                // The body is JSON encoded as UTF-8, matching the declared charset.
                conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.addRequestProperty("Authorization", bearer);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(jsonRequest.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();
                int responseCode = conn.getResponseCode();
                // Only 201 Created counts as success. Any other code returns "false : <code>",
                // which onPostExecute shows as the alert message.
                if (responseCode != 201) {
                    return new String("false : " + String.valueOf(responseCode));
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer responseOutput = new StringBuffer("");
                String output = br.readLine();
                if (output != null) {
                    responseOutput.append(output);
                }
                br.close();
                // Returns the status as the string "201", which is exactly what onPostExecute
                // compares against.
                return String.valueOf(responseCode);
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(String result) {
            // This dismisses the wait dialog shown in onPreExecute on every outcome. Only a
            // successful create goes on to the password change and the login; a failure is shown.
            HomeFragment.this.dialog.dismiss();
            // The password change and the login start together, so neither waits for the other to
            // finish.
            if (result.equals("201")) {
                HomeFragment.this.change_fp_password();
                new LoginTask().execute(new String[0]);
            } else {
                HomeFragment.this.newDialogBuilder().setTitle(R.string.alert_title).setMessage(result).setNegativeButton(R.string.ok_boutton, null).show();
            }
        }
    }

    /**
     * Exchanges the email and passToSend for OAuth tokens with a password grant. On success it
     * stores the tokens and starts FetchUserProfileTask.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        final String email = AppPreferences.getUserEmail();
        final String password = HomeFragment.this.passToSend;

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
        }

        @Override // android.os.AsyncTask
        protected String doInBackground(String... arg0) {
            try {
                URL getDataURL = new URL("https://sso.accounts.example/oauth/v2/token");
                JSONObject jsonRequest = new JSONObject();
                // The request is built as a JSONObject only so getPostDataString can turn it into
                // a form body.
                jsonRequest.put("client_id", "YOUR_CLIENT_ID");
                jsonRequest.put("client_secret", "YOUR_CLIENT_SECRET");
                jsonRequest.put("scope", "user_profile");
                jsonRequest.put("grant_type", "password");
                jsonRequest.put("username", this.email);
                jsonRequest.put("password", this.password);
                HttpURLConnection conn = (HttpURLConnection) getDataURL.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                // The token endpoint receives a form-urlencoded body, not JSON, unlike
                // CreateAccountTask.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(HomeFragment.this.getPostDataString(jsonRequest));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                // Only 200 parses the response. Both tokens must be present or getString throws
                // and the exception string is returned.
                if (responseCode == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer responseOutput = new StringBuffer("");
                    String output = br.readLine();
                    if (output != null) {
                        responseOutput.append(output);
                    }
                    br.close();
                    JSONObject jsonObject = new JSONObject(responseOutput.toString());
                    String access_token = jsonObject.getString("access_token");
                    String refresh_token = jsonObject.getString("refresh_token");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeFragment.this.getContext());
                    // Each preference is committed separately, so a failure partway through can
                    // leave some keys written.
                    prefs.edit().putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", access_token).commit();
                    prefs.edit().putString("USER_DEFAULTS_USER_REFRESH_TOKEN_KEY", refresh_token).commit();
                    // Marks the account as moved to the new service. onCreate logs this flag and
                    // submitWithEmail_toCheck also sets it.
                    prefs.edit().putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", true).commit();
                    // Stores the fixed literal as the local password and sets the account type to
                    // NORMAL, the same values a successful change_fp_password writes.
                    AppPreferences.setUserPassword("GENERIC_ACCOUNT_PASSWORD");
                    AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                    return String.valueOf(responseCode);
                }
                // A non-200 status is returned as its bare code, so onPostExecute can match "400".
                return new String(String.valueOf(responseCode));
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(String result) {
            // Only a 400 shows the failure alert. Other codes and exception strings end silently.
            if (result.equals("400")) {
                HomeFragment.this.newDialogBuilder().setTitle(R.string.alert_title).setMessage(R.string.Udapte_password_failed).setNegativeButton(R.string.ok_boutton, null).show();
            }
            // The profile fetch needs the access token stored by doInBackground, so it only runs
            // after a 200.
            if (result.equals("200")) {
                new FetchUserProfileTask().execute(new String[0]);
            }
        }
    }

    /**
     * Drives the ring highlight cycle as a small state machine of AnimationPhase and RingState.
     * Fades call step() again from onAnimationEnd, and pauses post a PendingStep. Clicks are
     * counted to shorten fades and to take over from automatic cycling.
     */
    private class AnimationManager implements Animator.AnimatorListener {
        /**
         * Times in milliseconds. Fades last 750, 250 or 10 depending on pending clicks. step()
         * posts its full-phase pause, empty-phase pause and resume delay with literal values equal
         * to the remaining constants.
         */
        private static final int FADE_TIME_LONG = 750;
        private static final int FADE_TIME_SHORT = 250;
        private static final int FADE_TIME_SHORTEST = 10;
        private static final int PAUSE_TIME_EMPTY = 0;
        private static final int PAUSE_TIME_FULL = 1250;
        private static final int RESUME_ANIMATING_DELAY = 3000;
        /**
         * True while automatic cycling should continue. Without it, a FULL phase with no pending
         * clicks posts nothing and the cycle rests there.
         */
        private boolean animating;
        /**
         * Phase most recently entered. step() advances it before acting, so the value says which
         * phase is now playing.
         */
        private AnimationPhase phase;
        /**
         * The only PendingStep that may still fire. Each new PendingStep cancels the one before
         * it.
         */
        private PendingStep pendingStepRunnable;
        /**
         * Ring currently highlighted. It changes only when a FADE_IN begins.
         */
        private RingState state;
        private ObjectAnimator textAnim;
        /**
         * Clicks not yet consumed. Each FULL phase uses up one, and the count also picks the fade
         * duration.
         */
        private int userClicked;
        /**
         * Posted 3 seconds after the last click is used up, so automatic cycling resumes when the
         * home view cycle preference is on.
         */
        Runnable startAnimationRunnable = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                AnimationManager.this.startAnimating();
            }
        };

        /**
         * Delayed call to step() that can be invalidated. Cancelled instances stay in the handler
         * queue but do nothing when run.
         */
        private class PendingStep implements Runnable {
            private boolean cancelled;

            /**
             * Registering in the constructor keeps at most one live pending step. Creating one
             * silently cancels any step still waiting.
             */
            public PendingStep() {
                if (AnimationManager.this.pendingStepRunnable != null) {
                    AnimationManager.this.pendingStepRunnable.cancel();
                }
                AnimationManager.this.pendingStepRunnable = this;
            }

            private void cancel() {
                this.cancelled = true;
            }

            @Override // java.lang.Runnable
            public void run() {
                if (!this.cancelled) {
                    AnimationManager.this.step();
                }
            }
        }

        /**
         * Starting at FULL with state NONE means the first step() fades the center text out before
         * any ring is selected.
         */
        private AnimationManager() {
            this.state = RingState.NONE;
            this.phase = AnimationPhase.FULL;
            this.animating = false;
            this.userClicked = 0;
        }

        public RingState state() {
            return this.state;
        }

        /**
         * Steps immediately instead of posting, so calling it during a pause skips the rest of
         * that pause.
         */
        public void startAnimating() {
            this.animating = true;
            step();
        }

        /**
         * Cancels the pending step, each ring's selection animation and the text fade, then
         * restores the text to fully opaque so it does not stay half-faded.
         */
        public void stopAnimating() {
            this.animating = false;
            PendingStep pendingStepRunnable = this.pendingStepRunnable;
            if (pendingStepRunnable != null) {
                pendingStepRunnable.cancel();
            }
            HomeFragment.this.ringSteps.cancelSelectedAnimation();
            HomeFragment.this.ringSleep.cancelSelectedAnimation();
            HomeFragment.this.ringGoal.cancelSelectedAnimation();
            // The text animator is cancelled, not ended. onAnimationCancel does nothing, so no
            // further step() follows.
            ObjectAnimator anim = this.textAnim;
            if (anim != null) {
                anim.cancel();
                this.textAnim = null;
                HomeFragment.this.progressRingCenterText.setAlpha(1.0f);
            }
        }

        /**
         * A click always adds to the count, but it only advances the cycle at once during a pause
         * (FULL or EMPTY). During a fade it only shortens the fades that follow. For example, one
         * click at FULL gives userClicked 1, a 250 ms fade out and fade in, and then the cycle
         * rests at FULL and schedules a restart 3 s later.
         */
        public void userClicked() {
            this.userClicked++;
            if (this.phase == AnimationPhase.FULL || this.phase == AnimationPhase.EMPTY) {
                PendingStep pendingStepRunnable = this.pendingStepRunnable;
                if (pendingStepRunnable != null) {
                    pendingStepRunnable.cancel();
                }
                step();
            }
        }

        // Advances the ring highlight cycle; fading phases animate the selected ring and center text.
        private void step() {
            // Stops the chain once the fragment has no activity, so a detached fragment does not
            // keep animating.
            if (HomeFragment.this.getActivity() == null) {
                return;
            }
            // Order of the cycle: FADE_IN, FULL, FADE_OUT, EMPTY, then FADE_IN again.
            this.phase = this.phase.next();
            boolean fade;
            boolean fadeIn;
            switch (this.phase) {
                case FADE_IN:
                    // The ring changes only on fade in, and the text is rewritten while it is
                    // transparent, so new content appears as it fades back.
                    this.state = this.state.next();
                    HomeFragment.this.updateCenterText();
                    fade = true;
                    fadeIn = true;
                    break;
                case FULL:
                    // At FULL a pending click takes priority over automatic cycling. With clicks
                    // left, the next step comes after 10 ms; with none left, the restart is
                    // scheduled.
                    if (this.userClicked > 0) {
                        this.userClicked--;
                        if (this.userClicked > 0) {
                            HomeFragment.this.handler.postDelayed(new PendingStep(), 10L);
                        } else if (AppPreferences.isHomeViewCycleEnabled()) {
                            // No PendingStep is posted here, so the cycle rests at FULL until
                            // startAnimationRunnable calls startAnimating.
                            HomeFragment.this.handler.postDelayed(this.startAnimationRunnable, 3000L);
                        }
                    } else if (this.animating) {
                        // Normal automatic cycling holds the full highlight for 1250 ms before
                        // fading out.
                        HomeFragment.this.handler.postDelayed(new PendingStep(), 1250L);
                    }
                    fade = false;
                    fadeIn = false;
                    break;
                case FADE_OUT:
                    fade = true;
                    fadeIn = false;
                    break;
                case EMPTY:
                    // EMPTY does not pause, so the next FADE_IN follows on the next handler turn.
                    HomeFragment.this.handler.postDelayed(new PendingStep(), 0L);
                    fade = false;
                    fadeIn = false;
                    break;
                default:
                    fade = false;
                    fadeIn = false;
                    break;
            }
            // Only FADE_IN and FADE_OUT animate. For the other phases, the posting above is what
            // keeps the cycle going.
            if (!fade) {
                return;
            }
            ProgressRing ring = null;
            int duration;
            // Two or more pending clicks make fades almost instant (10 ms), so repeated taps skip
            // rings quickly. One click gives 250 ms, and none gives 750 ms.
            if (this.userClicked > 1) {
                duration = FADE_TIME_SHORTEST;
            } else if (this.userClicked > 0) {
                duration = FADE_TIME_SHORT;
            } else {
                duration = FADE_TIME_LONG;
            }
            // In state NONE no ring is selected, so only the center text fades.
            switch (this.state) {
                case STEPS:
                    ring = HomeFragment.this.ringSteps;
                    break;
                case SLEEP:
                    ring = HomeFragment.this.ringSleep;
                    break;
                case GOAL:
                    ring = HomeFragment.this.ringGoal;
                    break;
                default:
                    break;
            }
            if (ring != null) {
                ring.animateSelected(fadeIn, duration);
            }
            // The text fades to alpha 1 or 0 alongside the ring. Its end callback, not the ring's,
            // drives the next step.
            this.textAnim = ObjectAnimator.ofFloat(HomeFragment.this.progressRingCenterText, "alpha", new float[]{fadeIn ? 1.0f : 0.0f});
            this.textAnim.setDuration(duration);
            this.textAnim.start();
            this.textAnim.addListener(this);
        }

        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationStart(Animator animation) {
        }

        /**
         * Removing the listener before stepping stops a single animator from advancing the cycle
         * more than once.
         */
        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationEnd(Animator animation) {
            animation.removeListener(this);
            step();
        }

        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationCancel(Animator animation) {
        }

        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Four phases of one highlight: fading in, held full, fading out, and briefly empty.
     */
    private enum AnimationPhase {
        FADE_IN,
        FULL,
        FADE_OUT,
        EMPTY;

        private AnimationPhase next() {
            switch (this) {
                case FADE_IN:
                    return FULL;
                case FULL:
                    return FADE_OUT;
                case FADE_OUT:
                    return EMPTY;
                case EMPTY:
                    return FADE_IN;
                default:
                    return null;
            }
        }
    }

    private AnimationManager animationManager = new AnimationManager();
    /**
     * Handles every button in the review dialog. Close, later and don't-ask cancel the dialog, and
     * its cancel listener records that the review was asked for.
     */
    private View.OnClickListener reviewDialogClickListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            int i = v.getId();
            // These three buttons all just cancel the dialog, so they share the same effect of
            // never asking again.
            if (i == R.id.review_dialog_close || i == R.id.button_remind_later || i == R.id.button_dont_ask) {
                HomeFragment.this.reviewDialog.cancel();
            } else if (i == R.id.button_love_it) {
                // "Love it" swaps the first panel for the feedback panel and hides the lone OK
                // button.
                HomeFragment.this.reviewDialog.findViewById(R.id.love_it_panel).setVisibility(View.GONE);
                HomeFragment.this.reviewDialog.findViewById(R.id.feedback_panel).setVisibility(View.VISIBLE);
                HomeFragment.this.reviewDialog.findViewById(R.id.ok_button).setVisibility(View.GONE);
            } else if (i == R.id.button_hate_it) {
                // "Hate it" hides both panels and shows only the OK button.
                HomeFragment.this.reviewDialog.findViewById(R.id.love_it_panel).setVisibility(View.GONE);
                HomeFragment.this.reviewDialog.findViewById(R.id.feedback_panel).setVisibility(View.GONE);
                HomeFragment.this.reviewDialog.findViewById(R.id.ok_button).setVisibility(View.VISIBLE);
            } else if (i == R.id.more_button || i == R.id.more_button_2) {
                // Either "more" button returns to the initial panel layout.
                HomeFragment.this.reviewDialog.findViewById(R.id.love_it_panel).setVisibility(View.VISIBLE);
                HomeFragment.this.reviewDialog.findViewById(R.id.feedback_panel).setVisibility(View.GONE);
                HomeFragment.this.reviewDialog.findViewById(R.id.ok_button).setVisibility(View.GONE);
            } else if (i == R.id.button_rate) {
                // Needs an attached activity for the package name; with none, the click is ignored
                // and the dialog stays open.
                Activity activity = HomeFragment.this.getLatchedActivity();
                if (activity != null) {
                    HomeFragment.this.reviewDialog.cancel();
                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // Opens the store listing as a separate document task that is not kept in
                    // history.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        HomeFragment.this.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        Uri uri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        HomeFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, uri2));
                    }
                }
            } else if (i == R.id.button_feedback) {
                // Feedback goes to the about screen after the dialog is cancelled, which also
                // records the review as asked.
                HomeFragment.this.reviewDialog.cancel();
                HomeFragment.this.showScreen(new AboutScreen());
            }
        }
    };

    /**
     * Ring currently highlighted. NONE appears only before the first fade in, and the cycle then
     * loops STEPS, SLEEP, GOAL.
     */
    private enum RingState {
        NONE,
        STEPS,
        SLEEP,
        GOAL;

        /**
         * NONE and GOAL both lead to STEPS, so the loop always restarts with the steps ring.
         */
        private RingState next() {
            switch (this) {
                case STEPS:
                    return SLEEP;
                case SLEEP:
                    return GOAL;
                case GOAL:
                    return STEPS;
                case NONE:
                    return STEPS;
                default:
                    return null;
            }
        }
    }

    /**
     * Lets updateAll be handed to runOnUiThread from band callbacks, which may arrive on another
     * thread.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            HomeFragment.this.updateAll();
        }
    };
    /**
     * True until the end of the first onResume. It selects the delayed ring start, the Bluetooth
     * checks, the review prompt and the 3.5 s wait in onStart.
     */
    private boolean firstTime = true;

    public static HomeFragment newInstance(String key) {
        return new HomeFragment();
    }

    /**
     * Logs the stored account details and the new-service flag. It also registers for back stack
     * changes and creates the UI-thread handler that AnimationManager depends on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("onCreate Home", "IsCalled");
        Log.i("uuuuu ", AppPreferences.getUserEmail().toString());
        Log.i("uuuuu1bis ", AppPreferences.getUserAccountType().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Boolean hasNewCloudCredentials = Boolean.valueOf(prefs.getBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", false));
        prefs.getInt("countdown", 0);
        Log.i("uuuuu1bis2 ", hasNewCloudCredentials.toString());
        // Paired with the removal in onDestroy, so the listener lives exactly as long as the
        // fragment.
        getFragmentManager().addOnBackStackChangedListener(this);
        // Must exist before onStart, which posts to it when cycling is enabled.
        this.handler = new Handler();
    }

    /**
     * Shows a non-cancelable dialog asking for the current password before the account move. OK
     * starts the check chain, and the other button goes to password recovery.
     */
    public void popup_swissconnect() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(com.being.fitcoretype.R.layout.account_update_password, null);
        Button button = (Button) layout.findViewById(com.being.fitcoretype.R.id.button_ok);
        Button button2 = (Button) layout.findViewById(com.being.fitcoretype.R.id.button_nok);
        TextView usernameView = (TextView) layout.findViewById(com.being.fitcoretype.R.id.usernameFeild);
        final EditText edittext = (EditText) layout.findViewById(com.being.fitcoretype.R.id.passwordForCompare);
        usernameView.setText(AppPreferences.getUserEmail());
        // setCancelable(false) means the dialog closes only through one of its two buttons.
        final com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog passwordDialog = new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(getContext()).setIcon(Integer.valueOf(R.drawable.ic_shield_account_outline_white_24dp)).withDialogAnimation(true).setCancelable(false).setTitle(R.string.Server_connection_Title).setDescription(R.string.server_update_info).setHeaderColor(R.color.primary).setCustomView(layout, 20, 20, 20, 0).build();
        passwordDialog.show();
        button.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                HomeFragment.this.passToSend = edittext.getText().toString();
                // Eight or more characters are required after trimming, but the untrimmed text is
                // what is stored and sent. A short entry leaves the dialog open for another try.
                if (HomeFragment.this.passToSend.trim().length() < 8) {
                    HomeFragment.this.newDialogBuilder().setTitle(R.string.alert_title).setMessage(R.string.invalid_password_length_more_installExistingAccount).setNegativeButton(R.string.ok_boutton, null).show();
                } else {
                    // Starts the chain with the stored email and names, then dismisses the dialog
                    // before the network result is known.
                    HomeFragment.this.submitWithEmail_toCheck(AppPreferences.getUserEmail(), HomeFragment.this.passToSend, AppPreferences.getUserNameFirst(), AppPreferences.getUserNameLast());
                    passwordDialog.dismiss();
                }
            }
        });
        // The second button abandons the move and opens the forgot-password screen.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                passwordDialog.dismiss();
                HomeFragment.this.showScreen(new ForgotPasswordFragment());
            }
        });
    }

    /**
     * First sign in with the fixed password literal. Success means the account was already moved,
     * so the flag is set and the email-exists message shown. Failure falls through to
     * submitWithEmail with the typed password.
     */
    public void submitWithEmail_toCheck(final String email, final String password, final String first_name, final String last_name) {
        Log.i("RESULT ", "TEST MIGRATE");
        new AccountTask(this, AccountTask.Operation.SIGNING_IN) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public void onSuccess() {
                Log.i("RESULT ", "ACCOUNT ALREADY MIGRATE");
                // Records the move locally so later checks of
                // USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD see it as done.
                PreferenceManager.getDefaultSharedPreferences(HomeFragment.this.getContext()).edit().putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", true).commit();
                HomeFragment.this.newDialogBuilder().setTitle(R.string.alert_title).setMessage(R.string.Email_Exist_msg).setNegativeButton(R.string.ok_boutton, null).show();
            }

            @Override
            public void onError() {
                Log.i("RESULT ", "ACCOUNT NOT MIGRATE YET");
                // Any sign-in error, not only a wrong password, is treated as "not moved yet".
                HomeFragment.this.submitWithEmail(email, password, first_name, last_name);
            }
        }.execute(email, "GENERIC_ACCOUNT_PASSWORD", first_name, last_name);
    }

    /**
     * Signs in with the password the user typed. Success saves it for the later password change
     * and starts CreateAccountTask, and failure shows the update-failed alert.
     */
    public void submitWithEmail(final String email, final String password, String first_name, String last_name) {
        new AccountTask(this, AccountTask.Operation.SIGNING_IN) {
            @Override
            protected void onPreExecute() {
            }

            @Override
            public void onSuccess() {
                Log.i("RESULT ", "SUCCES LOGIN ON FP");
                Log.i("RESULT ", AppPreferences.getUserNameFirst());
                Log.i("RESULT ", AppPreferences.getUserNameLast());
                // Must be set before CreateAccountTask runs, since its success path calls
                // change_fp_password, which reads this field.
                HomeFragment.this.SavePassToUpdate = password;
                new CreateAccountTask().execute(new String[0]);
            }

            @Override
            public void onError() {
                HomeFragment.this.newDialogBuilder().setTitle(R.string.alert_title).setMessage(R.string.Udapte_password_failed).setNegativeButton(R.string.ok_boutton, null).show();
            }
        }.execute(email, password, first_name, last_name);
    }

    /**
     * Runs the CHANGE_PASSWORD operation with the fixed literal and the saved password. Success
     * stores the literal as the local password and makes the account NORMAL, and failure is only
     * logged.
     */
    public void change_fp_password() {
        new AccountTask(this, AccountTask.Operation.CHANGE_PASSWORD) {
            @Override
            public void onSuccess() {
                AppPreferences.setUserPassword("GENERIC_ACCOUNT_PASSWORD");
                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                Log.i("RESULT", "CHANGE FP TO GENERIC SUCCESS");
            }

            @Override
            public void onError() {
                Log.i("RESULT", "CHANGE FP TO GENERIC ERROR");
            }
        }.execute("GENERIC_ACCOUNT_PASSWORD", this.SavePassToUpdate);
    }

    /**
     * Builds a form body of URL-encoded key=value pairs joined by &, in the order the object's key
     * iterator gives. For example, {"scope":"user profile","n":1} becomes scope=user+profile&n=1,
     * and an empty object gives "".
     */
    public String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);
            if (!first) {
                result.append("&");
            } else {
                first = false;
            }
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // Values go through toString, so numbers and booleans are sent as their text.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Removes the back stack listener added in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getFragmentManager().removeOnBackStackChangedListener(this);
    }

    /**
     * Inflates the home layout, wires each tappable area to onClick, looks up the rings and center
     * text, and reads the theme's completion drawables.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.root = inflater.inflate(com.being.fitcoretype.R.layout.screen_home, container, false);
        // Content areas and icons open detail screens, while the ring container is handled in
        // onClick as a click on the highlight cycle.
        this.root.findViewById(com.being.fitcoretype.R.id.activity_content).setOnClickListener(this);
        this.root.findViewById(com.being.fitcoretype.R.id.sleep_content).setOnClickListener(this);
        this.root.findViewById(com.being.fitcoretype.R.id.central_ring_content).setOnClickListener(this);
        this.root.findViewById(com.being.fitcoretype.R.id.activity_icon).setOnClickListener(this);
        this.root.findViewById(com.being.fitcoretype.R.id.sleep_icon).setOnClickListener(this);
        this.root.findViewById(com.being.fitcoretype.R.id.central_ring_icon).setOnClickListener(this);
        this.root.findViewById(com.being.fitcoretype.R.id.progress_ring_container).setOnClickListener(this);
        this.ringSteps = (ProgressRing) this.root.findViewById(com.being.fitcoretype.R.id.steps_ring);
        this.ringSleep = (ProgressRing) this.root.findViewById(com.being.fitcoretype.R.id.sleep_ring);
        this.ringGoal = (ProgressRing) this.root.findViewById(com.being.fitcoretype.R.id.goal_ring);
        this.progressRingCenterText = (TextView) this.root.findViewById(com.being.fitcoretype.R.id.progress_ring_text);
        // Both arrays are index-matched: 0 is activity, 1 is sleep, 2 is the goal.
        int[] btnAttrs = {R.attr.btnImgActivityComplete, R.attr.btnImgSleepComplete, R.attr.btnImgGoalComplete};
        int[] imgAttrs = {R.attr.activityCompleteBackgroundId, R.attr.sleepCompleteBackgroundId, R.attr.goalCompleteBackgroundId};
        TypedArray ta = getLatchedActivity().obtainStyledAttributes(btnAttrs);
        TypedArray ti = getLatchedActivity().obtainStyledAttributes(imgAttrs);
        if ("newFc".equals("hybrid")) {
            ImageView supportImage = (ImageView) this.root.findViewById(R.id.activity_bg_hybrid);
            ImageView supportImage2 = (ImageView) this.root.findViewById(R.id.sleep_bg_hybrid);
            ImageView supportImage3 = (ImageView) this.root.findViewById(R.id.goal_bg_hybrid);
            ImageView supportImage4 = (ImageView) this.root.findViewById(R.id.center_bg_hybrid);
            supportImage.setBackgroundResource(R.drawable.support_bg_hybrid);
            supportImage2.setBackgroundResource(R.drawable.support_sleep_bg_hybrid);
            supportImage3.setBackgroundResource(R.drawable.support_goal_bg_hybrid);
            supportImage4.setBackgroundResource(R.drawable.support_center_bg_hybrid);
            this.activityCompleteBackgroundId = ti.getResourceId(0, 0);
            this.sleepCompleteBackgroundId = ti.getResourceId(1, 0);
            this.goalCompleteBackgroundId = ti.getResourceId(2, 0);
            ti.recycle();
        } else if ("newFc".equals("alpinerX")) {
            ImageView supportImage5 = (ImageView) this.root.findViewById(R.id.activity_bg_hybrid);
            ImageView supportImage22 = (ImageView) this.root.findViewById(R.id.sleep_bg_hybrid);
            ImageView supportImage32 = (ImageView) this.root.findViewById(R.id.goal_bg_hybrid);
            ImageView supportImage42 = (ImageView) this.root.findViewById(R.id.center_bg_hybrid);
            supportImage5.setBackgroundResource(R.drawable.support_bg_alpiner);
            supportImage22.setBackgroundResource(R.drawable.support_sleep_bg_alpiner);
            supportImage32.setBackgroundResource(R.drawable.support_goal_bg_alpiner);
            supportImage42.setBackgroundResource(R.drawable.support_center_bg_alpiner);
            this.activityCompleteBackgroundId = ti.getResourceId(0, 0);
            this.sleepCompleteBackgroundId = ti.getResourceId(1, 0);
            this.goalCompleteBackgroundId = ti.getResourceId(2, 0);
            ti.recycle();
        } else {
            // Uses the button image attributes. getResourceId returns 0 when the theme does not
            // define one, which leaves the icon without a completion background.
            this.activityCompleteBackgroundId = ta.getResourceId(0, 0);
            this.sleepCompleteBackgroundId = ta.getResourceId(1, 0);
            this.goalCompleteBackgroundId = ta.getResourceId(2, 0);
            ta.recycle();
        }
        return this.root;
    }

    /**
     * Shows the fetched tip text and makes the tip panel open CoachTipsScreen. For some device
     * languages the panel is hidden entirely.
     */
    @Override
    public void onTipReady(TipScreen.TipType type, String title, String text, String... playlistData) {
        ((TextView) this.root.findViewById(R.id.homeTipTextDescription)).setText(text);
        this.root.findViewById(R.id.tip).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                HomeFragment.this.showScreen(new CoachTipsScreen());
            }
        });
        // Comparing against new Locale(code).getLanguage() normalises each code the same way as
        // the default locale's language. Japanese, Chinese, Vietnamese, Thai, Korean, Arabic and
        // Hindi hide the tip.
        if (Locale.getDefault().getLanguage().equals(new Locale("ja").getLanguage()) || Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage()) || Locale.getDefault().getLanguage().equals(new Locale("vi").getLanguage()) || Locale.getDefault().getLanguage().equals(new Locale("th").getLanguage()) || Locale.getDefault().getLanguage().equals(new Locale("ko").getLanguage()) || Locale.getDefault().getLanguage().equals(new Locale("ar").getLanguage()) || Locale.getDefault().getLanguage().equals(new Locale("hi").getLanguage())) {
            RelativeLayout rl = (RelativeLayout) this.root.findViewById(R.id.tip);
            rl.setVisibility(View.GONE);
        }
    }

    /**
     * onStart runs before onResume clears firstTime, so the first start always waits 3.5 s before
     * cycling, while later starts cycle at once.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("onStart", "IsCalled");
        if (AppPreferences.isHomeViewCycleEnabled()) {
            if (this.firstTime) {
                this.handler.postDelayed(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        HomeFragment.this.animationManager.startAnimating();
                    }
                }, 3500L);
            } else {
                this.animationManager.startAnimating();
            }
        }
    }

    /**
     * Refreshes the rings and listens for band events until onPause. It fetches a coach tip off
     * the UI thread, and only on the first resume checks Bluetooth and may ask for a review.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume Home", "IsCalled");
        // Paired with the removal in onPause, so band events only reach the fragment while it is
        // resumed.
        BandEventDispatcher.addBandEventListener(this);
        String parentClassName = getView().getParent().getClass().getName();
        Log.i("XXClassName", parentClassName);
        // Only set the title when not hosted inside a ViewPager
        if (!parentClassName.equals("android.support.v4.view.ViewPager")) {
            setTitle(getText(R.string.title_home));
        }
        setBackButtonVisible(false);
        // Runs while firstTime is still true, so the first refresh uses the configured ring delay.
        updateAll();
        // The Bluetooth-off check runs only when the device supports Bluetooth, and only on the
        // first resume.
        if (this.firstTime && checkForBluetoothSupport()) {
            checkForBluetoothOff();
        }
        // From the UI thread, runOnUiThread runs its action at once. So when the firmware reminder
        // is shown here, firmwareUpdateDialog is already set by the review check below.
        checkForAvailableFirmwareUpdatesAndNotifyUser();
        // Fetching the coach item runs on a plain thread. Any exception is printed so the home
        // screen is not affected.
        new Thread() {
            @Override // java.lang.Thread
            public void run() {
                try {
                    AppPreferences.setShowSleepTip(!AppPreferences.getShowSleepTipFirst());
                    if (AppPreferences.getShowSleepTipFirst()) {
                        HomeFragment.this.fetchCoachItem(TipScreen.TipType.sleep_tip, false);
                    } else {
                        HomeFragment.this.fetchCoachItem(TipScreen.TipType.move_tip, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // The review prompt is skipped whenever a firmware reminder is open or Bluetooth is off.
        if (this.firstTime && this.firmwareUpdateDialog == null && bluetoothEnabled()) {
            checkAndMaybeDisplayReviewRequestDialog();
        }
        // Cleared last, so every first-time branch above and in updateAll sees true.
        this.firstTime = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * Stops the cycle when the fragment is no longer visible, and onStart starts it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.animationManager.stopAnimating();
    }

    /**
     * The back button is shown only while this fragment's manager has entries on its back stack.
     */
    @Override // android.support.v4.app.FragmentManager.OnBackStackChangedListener
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            setBackButtonVisible(fm.getBackStackEntryCount() > 0);
        }
    }

    /**
     * Reads today's totals and goals, sets the ring targets, percentages and completion icons, and
     * updates the center and last-sync text. How the rings move depends on firstTime, any running
     * ring animation and justSynced.
     */
    private void updateAll() {
        Database db = Database.database();
        SleepConfig goal = db.userConfig().goal();
        int goalSteps = goal.completedThreshold();
        int goalSleepSecs = goal.sleepSecs();
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives months 1 to 12 for the day's summaries.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int totalSteps = db.activitySummaryForYearMonthDay(year, month, day, DataFormat.TimeMode.HOST_LOCAL).totalSteps();
        int totalSleepSecs = db.sleepSummaryForYearMonthDay(year, month, day, DataFormat.TimeMode.HOST_LOCAL, DataFormat.NapInclusion.YES).totalSleepTimeSecs();
        // Ratios of 1 or more mean the goal is met. For example, 7345 of 10000 steps gives 0.7345,
        // and 21600 of 28800 sleep seconds gives 0.75, so the goal ring gets (0.7345 + 0.75) / 2 =
        // 0.74225.
        float floatSteps = (float) totalSteps / goalSteps;
        float floatSleep = (float) totalSleepSecs / goalSleepSecs;
        float floatGoal = (floatSteps + floatSleep) / 2.0f;
        double percentSteps = 0.0d;
        try {
            // Steps are kept in tenths of a percent. With the numbers above, 7345 * 1000 / 10000
            // gives 734, shown as a rounded 73. A zero goal throws ArithmeticException in the
            // integer division, and the value stays 0.
            percentSteps = (totalSteps * 1000) / goalSteps;
        } catch (Exception e) {
            e.printStackTrace();
        }
        double percentSleep = 0.0d;
        try {
            percentSleep = (totalSleepSecs * 100) / goalSleepSecs;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // The goal percentage averages truncated whole percents. 734 / 10 becomes 73, plus 75 for
        // sleep gives 148 / 2 = 74. Values above 100 are possible when goals are exceeded.
        int percentGoal = (((int) (percentSteps / 10.0d)) + ((int) percentSleep)) / 2;
        boolean startNewAnimation = true;
        long ringAnimationDelay = 0;
        // The first refresh waits for the configured delay before animating. Later refreshes use
        // the steps ring's remaining animation time as the delay.
        if (this.firstTime) {
            ringAnimationDelay = AppPreferences.progressRingDelay();
        } else {
            // A value of zero or less means the rings are idle, so any new values are applied
            // straight away instead of being queued.
            ringAnimationDelay = this.ringSteps.remainingAnimationMillis();
            if (ringAnimationDelay <= 0) {
                startNewAnimation = false;
                // After a sync the rings animate to the new values, and otherwise they jump
                // straight to them. Either way, a delayed animation still waiting is cancelled so
                // it cannot overwrite these values.
                if (this.justSynced) {
                    this.ringSteps.animateProgress(floatSteps);
                    this.ringSleep.animateProgress(floatSleep);
                    this.ringGoal.animateProgress(floatGoal);
                    if (this.delayedAnimation != null) {
                        this.delayedAnimation.cancel();
                    }
                } else {
                    this.ringSteps.cancelAnimation();
                    this.ringSleep.cancelAnimation();
                    this.ringGoal.cancelAnimation();
                    this.ringSteps.setProgress(floatSteps);
                    this.ringSleep.setProgress(floatSleep);
                    this.ringGoal.setProgress(floatGoal);
                    if (this.delayedAnimation != null) {
                        this.delayedAnimation.cancel();
                    }
                }
            } else if (this.delayedAnimation != null) {
                startNewAnimation = false;
                // While rings are still moving, a queued animation that has not started yet, or
                // whose targets moved by more than 0.01, is replaced by one timed to begin when
                // the current motion ends.
                if (!this.delayedAnimation.started || this.delayedAnimation.isDifferent(floatSteps, floatSleep, floatGoal)) {
                    this.delayedAnimation.cancel();
                    startNewAnimation = true;
                }
            }
        }
        // Cleared on every call, so one sync causes at most one animated refresh.
        this.justSynced = false;
        // The new animation uses a fresh Handler on this thread and waits ringAnimationDelay,
        // which is 0 only when no delay or motion remains.
        if (startNewAnimation) {
            this.delayedAnimation = new DelayedRingAnimation(floatSteps, floatSleep, floatGoal);
            new Handler().postDelayed(this.delayedAnimation, ringAnimationDelay);
        }
        ((TextView) this.root.findViewById(com.being.fitcoretype.R.id.percent_completed_steps)).setText(getString(com.being.fitcoretype.R.string.percent_fmt, new Object[]{Integer.valueOf((int) Math.round(percentSteps / 10.0d))}));
        ((TextView) this.root.findViewById(com.being.fitcoretype.R.id.percent_completed_sleep)).setText(getString(com.being.fitcoretype.R.string.percent_fmt, new Object[]{Integer.valueOf((int) percentSleep)}));
        ((TextView) this.root.findViewById(com.being.fitcoretype.R.id.center_percentage)).setText(getString(com.being.fitcoretype.R.string.percent_fmt, new Object[]{Integer.valueOf(percentGoal)}));
        // Icons gain their completion background only at a ratio of 1 or more, and lose it again
        // when a ratio drops below 1.
        this.root.findViewById(com.being.fitcoretype.R.id.activity_icon).setBackgroundResource(floatSteps >= 1.0f ? this.activityCompleteBackgroundId : 0);
        this.root.findViewById(com.being.fitcoretype.R.id.sleep_icon).setBackgroundResource(floatSleep >= 1.0f ? this.sleepCompleteBackgroundId : 0);
        this.root.findViewById(com.being.fitcoretype.R.id.central_ring_icon).setBackgroundResource(floatGoal >= 1.0f ? this.goalCompleteBackgroundId : 0);
        updateCenterText(totalSteps, totalSleepSecs, percentGoal);
        setLastSyncTimeColloquial((TextView) this.root.findViewById(com.being.fitcoretype.R.id.last_sync));
    }

    /**
     * Recomputes today's totals for the center text when the highlight moves to a new ring. Here
     * steps use whole percents, so 7345 of 10000 steps gives 73, and with sleep at 75 the goal
     * reads 74.
     */
    private void updateCenterText() {
        Database db = Database.database();
        SleepConfig goal = db.userConfig().goal();
        int goalSteps = goal.completedThreshold();
        int goalSleepSecs = goal.sleepSecs();
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int totalSteps = db.activitySummaryForYearMonthDay(year, month, day, DataFormat.TimeMode.HOST_LOCAL).totalSteps();
        int totalSleepSecs = db.sleepSummaryForYearMonthDay(year, month, day, DataFormat.TimeMode.HOST_LOCAL, DataFormat.NapInclusion.YES).totalSleepTimeSecs();
        int percentSteps = 0;
        try {
            // A zero goal makes the integer division throw. The exception is printed and that part
            // counts as 0.
            percentSteps = (totalSteps * 100) / goalSteps;
        } catch (Exception e) {
            e.printStackTrace();
        }
        int percentSleep = 0;
        try {
            percentSleep = (totalSleepSecs * 100) / goalSleepSecs;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // The averaged percent is only shown when the highlighted ring is GOAL.
        updateCenterText(totalSteps, totalSleepSecs, (percentSteps + percentSleep) / 2);
    }

    /**
     * Chooses the center text from the highlighted ring: step count with units, sleep as hours and
     * minutes, goal percent, or the default text before any ring is selected.
     */
    private void updateCenterText(int steps, int sleepSecs, int percentComplete) {
        TextView tv = this.progressRingCenterText;
        switch (this.animationManager.state()) {
            case STEPS:
                // The step count is formatted with the default locale's grouping, so 7345 may show
                // as 7,345.
                tv.setText(getString(com.being.fitcoretype.R.string.home_screen_text_steps) + "\n" + NumberFormat.getInstance().format(steps) + "\n" + getString(com.being.fitcoretype.R.string.summary_units_steps));
                return;
            case SLEEP:
                tv.setText(getString(com.being.fitcoretype.R.string.home_screen_text_sleep) + "\n" + WatchHelper.formatDurationSecondsAsHoursColonMinutes(sleepSecs));
                return;
            case GOAL:
                tv.setText(getString(com.being.fitcoretype.R.string.home_screen_text_goal) + "\n" + getString(com.being.fitcoretype.R.string.percent_fmt, new Object[]{Integer.valueOf(percentComplete)}));
                return;
            case NONE:
                tv.setText(com.being.fitcoretype.R.string.home_screen_text_none);
                return;
            // Every RingState value has a case above, so reaching this means the state was null or
            // an unknown value.
            default:
                throw new AssertionError("Got unexpected state " + this.animationManager.state());
        }
    }

    /**
     * Looks at bands in PRIORITY order over two passes and acts on at most one. Pass 1 sends the
     * first connected band that needs an update straight to the update screen. Pass 2 offers a
     * reminder for the first connected band FirmwareUpdate approves.
     */
    private void checkForAvailableFirmwareUpdatesAndNotifyUser() {
        final Device[] allDevices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
        for (int pass = 1; pass <= 2; pass++) {
            for (Device device : allDevices) {
                if (device instanceof Band) {
                    final Band band = (Band) device;
                    if (pass == 1) {
                        // Pass 1 returns at the first match, so a required update always takes
                        // priority over a reminder.
                        if (band.connected() && band.needsMxu()) {
                            getLatchedActivity().runOnUiThread(new Runnable() {
                                @Override // java.lang.Runnable
                                public void run() {
                                    // needsMxu is checked again when the runnable runs, because
                                    // the band's state can change before it executes.
                                    if (band.needsMxu()) {
                                        HomeFragment.this.goToFirmwareUpdateScreen(band);
                                    }
                                }
                            });
                            return;
                        }
                    } else if (this.firmwareUpdateDialog != null) {
                        return;
                    } else {
                        // Returns after the first approved band even when the dialog ends up not
                        // shown, so later bands wait for another check.
                        if (band.connected() && FirmwareUpdate.shouldWeBotherUserAboutUpdatingThisDevice(band)) {
                            getLatchedActivity().runOnUiThread(new Runnable() {
                                @Override // java.lang.Runnable
                                public void run() {
                                    if (band.needsMxu()) {
                                        HomeFragment.this.goToFirmwareUpdateScreen(band);
                                        return;
                                    }
                                    // The dialog is shown only when the inProgress preference is
                                    // 0. Otherwise the user is not prompted this time.
                                    int n = PreferenceManager.getDefaultSharedPreferences(HomeFragment.this.getActivity()).getInt("inProgress", 0);
                                    Log.d("OTA debug", "PREFOTA: " + n);
                                    AlertDialog.Builder builder = HomeFragment.this.newDialogBuilder();
                                    builder.setMessage(R.string.please_update_firmware);
                                    builder.setPositiveButton(R.string.firmware_update_now, new DialogInterface.OnClickListener() {
                                        @Override // android.content.DialogInterface.OnClickListener
                                        public void onClick(DialogInterface dialog, int which) {
                                            HomeFragment.this.goToFirmwareUpdateScreen(band);
                                            // Update now, later and cancel all record the reminder
                                            // through botheredUserAboutUpdating, so every way of
                                            // answering counts.
                                            FirmwareUpdate.botheredUserAboutUpdating(band);
                                        }
                                    });
                                    builder.setNegativeButton(R.string.firmware_update_later, new DialogInterface.OnClickListener() {
                                        @Override // android.content.DialogInterface.OnClickListener
                                        public void onClick(DialogInterface dialog, int which) {
                                            FirmwareUpdate.botheredUserAboutUpdating(band);
                                        }
                                    });
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override // android.content.DialogInterface.OnCancelListener
                                        public void onCancel(DialogInterface dialog) {
                                            FirmwareUpdate.botheredUserAboutUpdating(band);
                                        }
                                    });
                                    // Clearing the field on dismiss allows later checks to show a
                                    // new reminder.
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override // android.content.DialogInterface.OnDismissListener
                                        public void onDismiss(DialogInterface dialog) {
                                            HomeFragment.this.firmwareUpdateDialog = null;
                                        }
                                    });
                                    if (n == 0) {
                                        HomeFragment.this.firmwareUpdateDialog = builder.show();
                                    }
                                }
                            });
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The screen is pushed only if it is not already on the stack, so repeated checks do not stack
     * copies.
     */
    private void goToFirmwareUpdateScreen(Band band) {
        FirmwareUpdateScreen.pushScreenIfNotExist(getLatchedActivity().getSupportFragmentManager(), band);
    }

    /**
     * Shows the review dialog once enough unique sync days have passed, or once enough long sleep
     * recordings exist. After it is cancelled by any of its buttons, it is never shown again.
     */
    @SuppressLint({"NewApi"})
    private void checkAndMaybeDisplayReviewRequestDialog() {
        if (AppPreferences.getAskedForReview()) {
            return;
        }
        boolean show = false;
        int reviewAfterSyncDays = AppConfig.getUniqueSyncDaysForReview();
        int reviewAfterEdaySyncDays = AppConfig.getSyncDaysRequiredForReviewWhenUsingSleepRecordings();
        int reviewAfterEdayRecordings = AppConfig.getSleepRecordingsForReview();
        int reviewAfterEdaySecs = AppConfig.getSleepRecordingLengthRequiredForReviewInSeconds();
        // The thresholds are strict. A setting of 5 needs 6 unique sync days, and a setting of 0
        // turns this rule off.
        if (AppPreferences.uniqueSyncDays() > reviewAfterSyncDays && reviewAfterSyncDays != 0) {
            show = true;
        } else if (AppPreferences.uniqueSyncDays() > reviewAfterEdaySyncDays && reviewAfterEdaySyncDays != 0 && reviewAfterEdayRecordings != 0) {
            Database db = Database.database();
            long t1 = System.currentTimeMillis();
            // Counts recordings through sleepRecordingCountOfMinimumDuration with the configured
            // seconds. The dialog needs more than the configured number of them.
            int sleepRecordingCount = db.sleepRecordingCountOfMinimumDuration(reviewAfterEdaySecs);
            long t2 = System.currentTimeMillis();
            if (sleepRecordingCount > reviewAfterEdayRecordings) {
                show = true;
            }
        }
        if (show) {
            AlertDialog.Builder b = new AlertDialog.Builder(getLatchedActivity(), R.style.alert_dialogue);
            b.setCancelable(true);
            // The layout-id overload of setView exists only from API 21. Older devices inflate the
            // layout manually.
            if (Build.VERSION.SDK_INT >= 21) {
                b.setView(R.layout.review_dialog);
            } else {
                b.setView(((LayoutInflater) b.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.review_dialog, null));
            }
            // Cancel, from back or from a button through reviewDialog.cancel, is what marks the
            // review as asked. A dismiss alone does not.
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override // android.content.DialogInterface.OnCancelListener
                public void onCancel(DialogInterface dialog) {
                    AppPreferences.setAskedForReview();
                }
            });
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override // android.content.DialogInterface.OnDismissListener
                public void onDismiss(DialogInterface dialog) {
                    HomeFragment.this.reviewDialog = null;
                }
            });
            // Buttons are wired after show(), since the views exist only once the dialog is
            // displayed.
            this.reviewDialog = b.show();
            this.reviewDialog.findViewById(R.id.review_dialog_close).setOnClickListener(this.reviewDialogClickListener);
            this.reviewDialog.findViewById(R.id.button_love_it).setOnClickListener(this.reviewDialogClickListener);
            this.reviewDialog.findViewById(R.id.button_hate_it).setOnClickListener(this.reviewDialogClickListener);
            this.reviewDialog.findViewById(R.id.button_remind_later).setOnClickListener(this.reviewDialogClickListener);
            this.reviewDialog.findViewById(R.id.more_button).setOnClickListener(this.reviewDialogClickListener);
            this.reviewDialog.findViewById(R.id.button_rate).setOnClickListener(this.reviewDialogClickListener);
            this.reviewDialog.findViewById(R.id.button_dont_ask).setOnClickListener(this.reviewDialogClickListener);
            this.reviewDialog.findViewById(R.id.more_button_2).setOnClickListener(this.reviewDialogClickListener);
            this.reviewDialog.findViewById(R.id.button_feedback).setOnClickListener(this.reviewDialogClickListener);
        }
    }

    /**
     * Opens the steps, sleep or coach screen for a content area or its icon. A tap on the ring
     * container advances the highlight cycle instead.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        int id = view.getId();
        TipScreen screen;
        // Each area and its icon open the same screen.
        if (id == R.id.activity_content || id == R.id.activity_icon) {
            screen = new StepsFragment();
        } else if (id == R.id.sleep_content || id == R.id.sleep_icon) {
            screen = new SleepDayFragment();
        } else if (id == R.id.central_ring_content || id == R.id.central_ring_icon) {
            screen = new SmartCoachMonitorFragment();
        } else {
            if (id == R.id.progress_ring_container) {
                this.animationManager.userClicked();
            }
            screen = null;
        }
        if (screen != null) {
            // The screen is added over main_content, not replacing it, and put on the back stack
            // so back returns here. A commit that throws is printed and nothing is shown.
            try {
                FragmentTransaction transaction = getLatchedActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.main_content, screen);
                transaction.addToBackStack(null);
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Band callbacks may arrive on any thread. UI work is passed to runOnUiThread, and firmware
     * prompts do the same inside the check.
     */
    @Override // com.telnonex.band.BandEventListener
    public void bandEvent(BandEvent event) {
        Activity latchedActivity = getLatchedActivity();
        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                // A failed sync also sets justSynced, so the rings animate to whatever data is now
                // stored.
                this.justSynced = true;
                if (latchedActivity != null) {
                    latchedActivity.runOnUiThread(this.updateAllRunnable);
                    return;
                }
                return;
            // A new connection or sent user config can change what a band needs, so the firmware
            // check runs again.
            case CONNECTED:
            case SYNC_USER_CONFIG_SENT:
                checkForAvailableFirmwareUpdatesAndNotifyUser();
                return;
            default:
                return;
        }
    }

    /**
     * Stored data changed, so the rings and text are refreshed on the UI thread while an activity
     * is attached.
     */
    @Override
    protected void onNewData() {
        Activity latchedActivity = getLatchedActivity();
        if (latchedActivity != null) {
            latchedActivity.runOnUiThread(this.updateAllRunnable);
        }
    }
}
