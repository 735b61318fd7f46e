/*
 * Robolectric tests that drive the account screens against a local CloudServer. Setup writes a
 * downloaded config that names the server's port and reinitialises AppConfig from it. Each test
 * types into EditTexts, clicks buttons, then polls the main looper with short sleeps, up to 500
 * rounds. It stops polling once preferences, a started activity, a dialog or the server's stored
 * data show the result, because these appear only after the click returns.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.valvator.applications.chronometer.newMenu.WizardNewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AccountChooseNewScreenTest {

    /**
     * One address is used for sign-up and sign-in, and the expected access token is derived from
     * it as "u." plus its URL-safe Base64.
     */
    private static final String EMAIL = "ann@mail.test";
    private CloudServer server;

    /** A newer downloaded config names the stand-in server that this test starts. */
    @Before
    public void pointTheCloudAtTheStandInServer() throws Exception {
        ChronometerApplication app = (ChronometerApplication) RuntimeEnvironment.getApplication();
        // Waiting for initialisation lets the application settle before its assets and config are
        // touched.
        app.waitForInitted();
        // Port 0 lets the server pick a port; the tests then read the actual port back through
        // port().
        server = CloudServer.start(0);
        InputStream in = app.getAssets().open("Config.plist");
        // The whole asset is read in one piece, and the default local address is redirected to
        // this server's port. The first integer is raised from 1 to 2.
        String plist = new Scanner(in, "UTF-8").useDelimiter("\\A").next()
                .replace("http://127.0.0.1:18080", "http://127.0.0.1:" + server.port())
                .replaceFirst("<integer>1</integer>", "<integer>2</integer>");
        File dir = new File(app.getFilesDir(), "config/prod");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, "downloaded.config"));
        w.write(plist);
        w.close();
        // AppConfig rereads its configuration, now including the file just written.
        AppConfig.init(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signUpThenChangingNameAndPasswordReachTheServer() throws Exception {
        WizardNewActivity wizard = Robolectric.setupActivity(WizardNewActivity.class);
        // After the click and an idle, the wizard has moved to the sign-up screen, so
        // getCurrentScreen is read again for its fields.
        wizard.getCurrentScreen().getView().findViewById(R.id.buttonSignup).performClick();
        idle();
        View signUp = wizard.getCurrentScreen().getView();
        type(signUp, R.id.firstName, "Ann");
        type(signUp, R.id.lastName, "Lee");
        type(signUp, R.id.email, EMAIL);
        type(signUp, R.id.password, "secret123");
        type(signUp, R.id.passwordConfirm, "secret123");
        ((CompoundButton) signUp.findViewById(R.id.CheckBoxTermsRead)).setChecked(true);
        wizard.getNextButton().performClick();
        Intent next = null;
        // The loop polls until the wizard starts its next activity; a timeout leaves next null and
        // fails on the next line.
        for (int i = 0; i < 500 && next == null; i++) {
            idleAndWait();
            next = shadowOf(wizard).getNextStartedActivity();
        }
        assertEquals(ActivityNewPairing.class.getName(), next.getComponent().getClassName());
        String token = "u." + Base64.getUrlEncoder().encodeToString(EMAIL.getBytes("UTF-8"));
        // Sign-up is complete only once the derived token has been stored in the default shared
        // preferences.
        awaitPref("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", token);

        // A bare FragmentActivity hosts the change-name and change-password fragments.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        View name = show(host, new ChangeNameScreen());
        type(name, R.id.etFirstName, "Anna");
        name.findViewById(R.id.button_submit).performClick();
        // The loop waits until the new first name reaches AppPreferences; the assertion after it
        // checks that the server's profile JSON holds it too.
        for (int i = 0; i < 500 && !"Anna".equals(AppPreferences.getUserNameFirst()); i++)
            idleAndWait();
        assertTrue(get(token, "/api/users/me/profile").contains("\"firstname\":\"Anna\""));

        View password = show(host, new ChangePasswordScreen());
        type(password, R.id.etPasswordOld, "secret123");
        type(password, R.id.etPasswordNew, "better456");
        type(password, R.id.etPasswordConfirm, "better456");
        password.findViewById(R.id.button_submit).performClick();
        // The loop polls the server until the password path holds the new password, then asserts
        // again so that a timeout fails.
        for (int i = 0; i < 500 && !get(token, "/api/users/me/password").contains("better456"); i++)
            idleAndWait();
        assertTrue(get(token, "/api/users/me/password").contains("better456"));
    }

    @Test
    public void signInRefusesAnEmptyPasswordThenReachesTheServer() throws Exception {
        WizardNewActivity wizard = Robolectric.setupActivity(WizardNewActivity.class);
        View choose = wizard.getCurrentScreen().getView();
        type(choose, R.id.editTextFieldEmail, EMAIL);
        choose.findViewById(R.id.buttonSignIn).performClick();
        idle();
        // With no password typed, sign-in is refused by a toast and no token is stored.
        assertEquals(wizard.getString(R.string.invalid_email_password), ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getDefaultSharedPreferences(wizard).getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", null));

        type(choose, R.id.editTextFieldPassword, "secret123");
        choose.findViewById(R.id.buttonSignIn).performClick();
        // The loop polls until the account type becomes NORMAL, then waits for the token itself.
        for (int i = 0; i < 500 && AppPreferences.getUserAccountType() != AppPreferences.AccountType.NORMAL; i++)
            idleAndWait();
        awaitPref("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY",
                "u." + Base64.getUrlEncoder().encodeToString(EMAIL.getBytes("UTF-8")));
    }

    @Test
    public void aFailedEmailChangeIsShownToTheUser() throws Exception {
        // Credentials and a token are preset, so the email screen opens as it would for a
        // signed-in user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", true)
                .putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "u.token").commit();
        View change = show(Robolectric.setupActivity(FragmentActivity.class), new ChangeEmailFragment());
        type(change, R.id.screen_new_change_email_et_new, EMAIL);
        type(change, R.id.screen_new_change_email_et_confirm, EMAIL);
        type(change, R.id.screen_new_change_email_et_password, "secret123");
        server.stop(); // the cloud cannot be reached
        change.findViewById(R.id.screen_new_change_email_button_submit).performClick();
        // The latest dialog right after the click is taken as the loading dialog; the loop then
        // waits for a different dialog to replace it.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == loading; i++)
            idleAndWait();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The stored email must not have changed to the new address.
        assertTrue(!EMAIL.equals(AppPreferences.getUserEmail()));
    }

    private static View show(FragmentActivity host, Fragment screen) {
        // commitNow attaches the fragment synchronously, so getView returns its view at once.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commitNow();
        return screen.getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleAndWait() throws InterruptedException {
        idle();
        // The short sleep gives work running off the main looper time to post its results.
        Thread.sleep(10);
    }

    private static void awaitPref(String key, String expected) throws InterruptedException {
        String value = null;
        // The loop polls up to 500 times; the assertion after it reports the last value read if
        // the expected one never arrived.
        for (int i = 0; i < 500 && !expected.equals(value); i++) {
            idleAndWait();
            value = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
        }
        assertEquals(expected, value);
    }

    /** What the stand-in server holds for this user's path. */
    private String get(String token, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        // The server is read as the signed-in user by sending the token as a Bearer credential;
        // the whole response body is returned.
        c.setRequestProperty("Authorization", "Bearer " + token);
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
