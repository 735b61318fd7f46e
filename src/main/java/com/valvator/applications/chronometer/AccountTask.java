/*
 * Runs one account operation against the Actrack server as an AsyncTask and turns the outcome into
 * UI feedback. onPreExecute shows a cancellable progress dialog. doInBackground starts a separate
 * worker thread that dispatches on the Operation, then waits on the task's own monitor until the
 * worker finishes or Cancel is pressed. onPostExecute maps the returned Result, Integer or
 * exception to an HTTP-style code, which selects onSuccess, onError, a password-change screen or
 * an error dialog. A ServerConfig and an ActrackClient are cached in static fields shared by all
 * instances.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import com.telnonex.actrack.ActrackClient;
import com.telnonex.actrack.ServerConfig;
import com.telnonex.app.UniqueIdProvider;
import com.telnonex.band.Database;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public abstract class AccountTask extends AsyncTask<String, Integer, Object>
{
    private static final String TAG = "u";

    /**
     * Minimum age in whole years. The CREATE_ACCOUNT branch compares the stored birth date plus
     * this many years against the current time.
     */
    public static final int MIN_AGE_YEARS_CREATE_ACCOUNT = 14;

    public enum Operation
    {
        /**
         * Each operation carries the title resource for its progress and error dialogs. A value of
         * 0 means no progress dialog is shown, which is the case only for
         * CREATE_ANONYMOUS_ACCOUNT.
         */
        SIGNING_IN(R.string.SigningIn), FORGOT_PASSWORD(R.string.Reset_Password), CREATE_ACCOUNT(R.string.CreateAccount),
        CREATE_ANONYMOUS_ACCOUNT(0), LOGOUT(R.string.Logging_OFF), CHANGE_EMAIL(R.string.ChangingEmail),
        CHANGE_NAME(R.string.ChangingName), CHANGE_PASSWORD(R.string.ChangingPassword);
        final int stringResId;
        Operation(int id)
        {
            stringResId = id;
        }
    };

    private static final boolean FAKE_SERVER = false;

    final BaseScreen screen;
    final Operation operation;
    final Activity activity;
    protected Dialog dialog;

    /**
     * Loaded lazily by getActrackConfig and shared by every task in the process.
     */
    private static ServerConfig actrackConfig;
    /**
     * Set by signIn and cleared by LOGOUT; createAccount builds its own local client instead of
     * using this field.
     */
    private static ActrackClient actrackClient;

    /**
     * Filled from params by SIGNING_IN, CREATE_ACCOUNT, CHANGE_PASSWORD and CHANGE_NAME. It is
     * handed to ChangePasswordScreen when the server demands a password update, and stays empty
     * for the other operations.
     */
    private String savePassword = "";
    /**
     * The task itself is the lock: the worker, the waiting doInBackground and the Cancel button
     * all synchronize on it.
     */
    private final Object monitor = this;
    /**
     * When a subclass sets this, the progress dialog stays open after a 200 outcome; any other
     * outcome still dismisses it.
     */
    protected boolean keepDialogUp;
    /**
     * Guarded by monitor and set by the worker before it notifies. Because the wait loop re-checks
     * this flag, a notify that arrives before the wait begins is not lost.
     */
    private boolean workerDone;

    protected AccountTask(final BaseScreen screen, Operation operation)
    {
        this.screen = screen;
        this.operation = operation;
        // Every later Context use goes through this activity, so the screen must already be
        // attached or the AssertionError below is thrown.
        this.activity = screen.getLatchedActivity();
        if (activity == null)
            throw new AssertionError("MXServiceTask created with fragment that is not attached!");
    }

    @Override
    protected Object doInBackground(final String... params)
    {
        // One-slot array so the anonymous worker thread can hand its result back to this frame.
        final Object[] results;
        Log.i(TAG, "Starting thread: " + operation + " accountType=" + AppPreferences.getUserAccountType() + " " + AppPreferences.getUserEmail());
        Log.d("problem", "Starting thread: " + operation + " accountType=" + AppPreferences.getUserAccountType() + " " + AppPreferences
                .getUserEmail());
        results = new Object[1];
        // The work runs on its own thread so this background thread can stop waiting when Cancel
        // is pressed. The worker still runs to completion, and its result is then not returned.
        new Thread()
        {
            @Override
            public void run()
            {
                Object response;
                try
                {
                    response = null;
                    switch (operation)
                    {
                        case SIGNING_IN:
                            // Signing in expects params as email, password, first name and last
                            // name.
                            response = signIn(params[0], savePassword = params[1], params[2], params[3], false);
                            break;
                        case FORGOT_PASSWORD:
                            response = forgotPassword(params[0]);
                            break;
                        case CREATE_ACCOUNT:
                            // Account creation is refused for users younger than MIN_AGE_YEARS_CREATE_ACCOUNT
                            long userBirthDate = com.telnonex.band.Database.database().userConfig().user().birthDate();
                            // The birth date is stored in seconds, hence the conversion to
                            // milliseconds. Example: for a user whose fourteenth birthday is
                            // tomorrow, plusYears(14) lies in the future, isBeforeNow is false,
                            // and 555 is returned without contacting the server.
                            org.joda.time.DateTime tempDateForComparison = new org.joda.time.DateTime(userBirthDate * 1000);
                            if (!(tempDateForComparison.plusYears(MIN_AGE_YEARS_CREATE_ACCOUNT).isBeforeNow()))
                            {
                                response = 555; // under-age result code
                                break;
                            }

                            // Params here are first name, last name, email, password and a contact
                            // flag. Boolean.valueOf yields false for anything other than "true" in
                            // any case, including null.
                            response = createAccount(params[0], params[1], params[2], savePassword = params[3], Boolean.valueOf(params[4]));
                            break;
                        case LOGOUT:
                            // Sync is stopped and awaited before its state is cleared. Dropping
                            // the static client makes the next sign-in build a fresh one.
                            ServerSyncManager.getInstance().stopInProgressAndWait();
                            ActrackClient.clearBackupRestoreStatus();
                            AppPreferences.setLastServerSyncTime(0);
                            AppPreferences.setLastExportableTime(0);
                            actrackClient = null;
                            response = HttpURLConnection.HTTP_OK;
                            break;
                        case CHANGE_EMAIL:
                            response = changeEmail(params[0], params[1]);
                            break;
                        case CHANGE_PASSWORD:
                            response = changePassword(savePassword = params[0], params[1]);
                            break;
                        case CREATE_ANONYMOUS_ACCOUNT:
                            response = createAnonymousAccount();
                            break;
                        case CHANGE_NAME:
                            // A name change reuses signIn with forceCreate set, which also skips
                            // saving the returned names to preferences.
                            response = signIn(params[0], savePassword = params[1], params[2], params[3], true);
                            break;
                        default:
                            response = null;
                            break;
                    }
                }
                catch (Exception e)
                {
                    // The exception itself becomes the result, and onPostExecute treats
                    // IOException differently from other exceptions.
                    response = e;
                    e.printStackTrace();
                }
                Log.d(TAG, "Thread done with response: " + response);
                results[0] = response;
                synchronized (monitor)
                {
                    workerDone = true;
                    monitor.notify();
                }
            }
        }.start();

        try {
            synchronized (monitor) {
                // The wait ends once the worker is done or the task is cancelled, whichever comes
                // first. After Cancel, results[0] may still be null.
                while (!workerDone && !isCancelled())
                {
                    // An InterruptedException is caught below. In that case, as after Cancel,
                    // results[0] may be null, and onPostExecute maps null to 500.
                    monitor.wait();
                }
            }
            Log.d(TAG, "Monitor notified");
        } catch (Exception x) {
            x.printStackTrace();
        }

        return results[0];
    }

    /**
     * Returns the cached config, or loads it from AppConfig on first use; the context argument is
     * not consulted.
     */
    static ServerConfig getActrackConfig(final Context context)
    {
        final ServerConfig pConfig = actrackConfig;
        if (pConfig != null)
        {
            return pConfig;
        }
        actrackConfig = AppConfig.getConfig();
        return actrackConfig;
    }

    /**
     * These overloads fill any missing credentials and names from AppPreferences. Each call builds
     * a new client and leaves the static actrackClient untouched.
     */
    static ActrackClient getActrackClient(final Context context) throws UnsupportedEncodingException
    {
        return getActrackClient(context, AppPreferences.getUserEmail(), AppPreferences.getUserPassword(),
                AppPreferences.getUserNameFirst(), AppPreferences.getUserNameLast());
    }

    static ActrackClient getActrackClient(final Context context, final String pass) throws UnsupportedEncodingException
    {
        return getActrackClient(context, AppPreferences.getUserEmail(), pass, AppPreferences.getUserNameFirst(),
                AppPreferences.getUserNameLast());
    }

    static ActrackClient getActrackClient(final Context context, final String email, final String password, final
    String nameFirst,
                                          final String nameLast) throws
            UnsupportedEncodingException
    {
        return new ActrackClient(UniqueIdProvider.id(context), 0, null, Database.database(), null, nameFirst, nameLast,
                0, email, password, getActrackConfig(context));
    }

    /**
     * Returns null if the task is cancelled between steps, before the network call is made.
     */
    private ActrackClient.Result signIn(final String email, final String password, final String nameFirst, final
    String nameLast, final boolean forceCreate) throws IOException, InterruptedException
    {
        getActrackConfig(activity);
        if (isCancelled())
        {
            return null;
        }
        actrackClient = getActrackClient(activity, email, password, nameFirst, nameLast);
        if (isCancelled())
        {
            return null;
        }
        ActrackClient.Result result = actrackClient.init(null, null, false, forceCreate, "CHRONOS");
        if (result.isSuccess() && result.user != null)
        {
            if (!forceCreate)
            {
                // On a plain sign-in, the server's names overwrite the stored ones; onPostExecute
                // repeats this for SIGNING_IN on the main thread.
                AppPreferences.setUserName(result.user.firstName, result.user.lastName);
            }
        }
        return result;
    }

    private ActrackClient.Result forgotPassword(final String email) throws IOException, InterruptedException
    {
        getActrackConfig(activity);
        if (isCancelled())
        {
            return null;
        }
        // A reset goes through a static call and needs no signed-in client.
        return ActrackClient.resetPassword(email, getActrackConfig(activity));
    }

    private ActrackClient.Result createAccount(final String nameFirst, final String nameLast, final String email, final
    String password, final boolean allowContact) throws
            IOException, InterruptedException
    {
        getActrackConfig(activity);
        if (isCancelled())
        {
            return null;
        }
        // The account is created first. Only on success is a client built and initialised with
        // forceCreate true; that init's own result is dropped, so the caller always sees the
        // creation result.
        ActrackClient.Result result = ActrackClient.userCreate(email, password, true, getActrackConfig(activity));
        if (isCancelled())
        {
            return null;
        }
        if (result == null)
        {
            return null;
        }
        if (!result.isSuccess())
        {
            return result;
        }
        ActrackClient actrackClient = getActrackClient(activity, email, password, nameFirst, nameLast);
        actrackClient.init(null, null, false, true, "CHRONOS");
        return result;
    }

    private ActrackClient.Result createAnonymousAccount() throws IOException, InterruptedException
    {
        getActrackConfig(activity);
        if (isCancelled())
        {
            return null;
        }
        // The device's unique id serves as both email and password. It is saved to preferences
        // before the server call, so it stays stored even if creation fails.
        final String anonymousId = UniqueIdProvider.id(activity);
        AppPreferences.setUserEmail(anonymousId);
        AppPreferences.setUserPassword(anonymousId);
        return ActrackClient.userCreate(anonymousId, anonymousId, false, getActrackConfig(activity), true);
    }

    private ActrackClient.Result changePassword(final String newPassword, final String oldPassword) throws
            IOException, InterruptedException
    {
        // The client is built with the stored email and the old password; the new password is sent
        // through updatePassword.
        return getActrackClient(activity, oldPassword).updatePassword(newPassword);
    }

    private ActrackClient.Result changeEmail(final String newEmail, final String oldEmail) throws IOException, InterruptedException
    {
        final String oldEmailFromApp = AppPreferences.getUserEmail();
        boolean isAnonymous = AppPreferences.getUserAccountType() == AppPreferences.AccountType.ANONYMOUS;
        // The third argument is true unless the stored account type is ANONYMOUS, and the email
        // being replaced is read from preferences.
        return getActrackClient(activity, oldEmail).userUpdate(oldEmailFromApp, newEmail, !isAnonymous);
    }

    @Override
    protected void onPreExecute()
    {
        if (operation.stringResId != 0)
        {
            dialog = screen.newDialogBuilder().setTitle(operation.stringResId).setView(new ProgressBar(activity))
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // cancel(false) does not interrupt the background thread. The notify
                            // wakes the waiting doInBackground, whose loop then sees isCancelled
                            // and returns.
                            cancel(false);
                            synchronized (monitor)
                            {
                                monitor.notify();
                            }
                        }
                    }).show();
        }
        else
        {
            dialog = null;
        }
    }

    @Override
    protected void onPostExecute(final Object result)
    {
        int responseCode = HttpURLConnection.HTTP_OK;
        String details = null;
        if (result != null)
        {
            if (result instanceof ActrackClient.Result)
            {
                ActrackClient.Result actrackResult = (ActrackClient.Result) result;
                // Example: a failed Result whose httpResponseCode is 200 takes its statusCode
                // instead, say 400, which shows GeneralServerError except for CHANGE_EMAIL. With
                // internal code FAIL0003 the code becomes 409 when userExists() holds, and 401
                // otherwise.
                responseCode = actrackResult.httpResponseCode;
                details = "Desc:" + actrackResult.description + "Int:" + actrackResult.internalCode;

                if (actrackResult.isSuccess())
                {
                    if (operation == AccountTask.Operation.SIGNING_IN && actrackResult.user != null)
                    {
                        AppPreferences.setUserName(actrackResult.user.firstName, actrackResult.user.lastName);
                    }
                    responseCode = HttpURLConnection.HTTP_OK;
                }
                else if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    responseCode = actrackResult.statusCode;
                    details = actrackResult.internalCode;
                }

                // A password-update demand overrides every earlier mapping and leads to
                // ChangePasswordScreen.
                if (actrackResult.isAuthUpdatePassword())
                {
                    responseCode = HttpURLConnection.HTTP_FORBIDDEN;
                }
                // Internal codes are remapped only for non-200 outcomes; FAIL0004, FAIL0007 and
                // FAIL0008 all become 423, which is shown with the locked-account message.
                if (responseCode != HttpURLConnection.HTTP_OK && actrackResult.internalCode != null)
                {
                    if ("FAIL0003".equals(actrackResult.internalCode))
                    {
                        responseCode = actrackResult.userExists() ? HttpURLConnection.HTTP_CONFLICT : HttpURLConnection.HTTP_UNAUTHORIZED;
                    }
                    else if ("FAIL0004".equals(actrackResult.internalCode))
                    {
                        responseCode = 423;
                    }
                    else if ("FAIL0004".equals(actrackResult.internalCode) || "FAIL0006".equals(actrackResult.internalCode))
                    {
                        responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                    }
                    else if ("FAIL0007".equals(actrackResult.internalCode))
                    {
                        responseCode = 423;
                    }
                    else if ("FAIL0008".equals(actrackResult.internalCode))
                    {
                        responseCode = 423;
                    }
                }
                Log.i(TAG, "Server result: " + actrackResult.internalCode + ",responseCode=" + responseCode);
            }
            else if (result instanceof Integer)
            {
                // Integer results come from LOGOUT (200) and from the under-age check (555).
                responseCode = (Integer) result;
            }
            else if (result instanceof IOException)
            {
                details = activity.getString(R.string.NoInternet);
                responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
            else if (result instanceof Exception)
            {
                Exception e = (Exception) result;
                details = e.getMessage();
                responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
            else
            {
                responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        }
        else
        {
            // A null result covers cancellation, an interrupted wait, the default branch and any
            // operation method that returned null.
            responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        // A failure while dismissing is only logged and does not stop the response handling below.
        if (!this.keepDialogUp || responseCode != HttpURLConnection.HTTP_OK)
        {
            if (this.dialog != null)
            {
                try
                {
                    this.dialog.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Once the task is cancelled, no callback runs and no message is shown.
        if (!isCancelled())
        {
            String message = null;

            try
            {
                switch (responseCode)
                {
                    case HttpURLConnection.HTTP_OK:
                        onSuccess();
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        Bundle bundle = new Bundle();
                        // The captured password is passed to the change-password screen under the
                        // "oldPassword" key.
                        bundle.putString("oldPassword", savePassword);
                        BaseScreen fragment = new ChangePasswordScreen();
                        fragment.setArguments(bundle);
                        screen.swapScreen(fragment);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        onError();
                        // When NEW_CLOUD_ON is set, onError is the only response and no dialog
                        // follows.
                        if (!ChronometerApplication.NEW_CLOUD_ON)
                        {
                            message = screen.getString(
                                    operation == Operation.FORGOT_PASSWORD
                                            ? R.string.IncorrectPassword
                                            : R.string.IncorrectEmailConnection);
                        }
                        else
                        {
                            message = null;
                        }
                        break;
                    case HttpURLConnection.HTTP_CONFLICT:
                        message = screen.getString(R.string.AccountCreation_EmailAddressExists);
                        break;
                    case 423:
                        message = screen.getString(R.string.AccountCreation_Locked);
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        if (operation == AccountTask.Operation.CHANGE_EMAIL)
                        {
                            message = screen.getString(R.string.AccountCreation_EmailAddressExists);
                        }
                        else
                        {
                            message = screen.getString(R.string.GeneralServerError);
                        }
                        break;
                    case 555:
                        message = screen.getString(R.string.UnderAgeErrorMessage);
                        break;
                    default:
                        message = screen.getString(R.string.GeneralServerError);
                        break;
                }
            }
            catch (IllegalStateException | NullPointerException e)
            {
                // Screen may be detached from its activity
                Log.d("BKC DEBUG", "failed with ", e);
                message = ChronometerApplication.getApplication().getString(R.string.GeneralServerError);
            }
            if (message != null)
            {
                // A failed anonymous creation still calls onSuccess instead of showing a dialog,
                // which its 0 title could not supply anyway.
                if (operation == Operation.CREATE_ANONYMOUS_ACCOUNT)
                {
                    onSuccess();
                }
                else
                {
                    AlertDialog.Builder builder = screen.newDialogBuilder().setTitle(operation.stringResId)
                            .setMessage(message).setNegativeButton(R.string.OK, null);
                    // In the wizard, a failed account creation also offers Skip, which finishes
                    // the wizard; the cast assumes the screen is a WizardScreen whenever the
                    // activity is a WizardActivity.
                    if (operation == Operation.CREATE_ACCOUNT && activity instanceof WizardActivity)
                    {
                        builder.setPositiveButton(R.string.Skip, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ((WizardScreen) screen).finishWizard();
                            }
                        });
                    }

                    try
                    {
                        builder.show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread after a 200 outcome, and also after any failed anonymous account
     * creation.
     */
    public abstract void onSuccess();

    /**
     * Runs only for a 401 outcome, before any message is built.
     */
    public abstract void onError();
}
