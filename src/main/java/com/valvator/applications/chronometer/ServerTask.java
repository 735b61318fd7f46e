/*
 * Runs one account operation (sign-in, account creation, password or email change, logout and
 * others) against the server away from the UI thread, then turns the outcome into an HTTP-style
 * status code that picks a callback, a screen swap or an alert. onPreExecute shows a cancelable
 * progress dialog; doInBackground starts a second thread that dispatches on the Operation and
 * waits on this task's monitor until that thread finishes or the task is cancelled; onPostExecute
 * maps the result object to a code and reacts. A cached server config and a client are static and
 * shared by every task; logout clears the client. Subclasses supply onSuccess and onError.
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
import com.valvator.applications.chronometer.newMenu.WizardNewActivity;
import com.valvator.applications.chronometer.newMenu.Summary;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public abstract class ServerTask extends AsyncTask<String, Integer, Object> {
	private static final String TAG = ServerTask.class.getSimpleName();
	private static final boolean FAKE_SERVER = false;
	private static ServerConfig actrackConfig;
	/**
	 * Shared by all tasks: signIn replaces it and LOGOUT sets it to null; the other operations
	 * build their own client instead.
	 */
	private static ActrackClient actrackClient;
	final BaseScreen screen;
	final Activity activity;
	final Operation operation;
	/**
	 * Subclasses set this to keep the progress dialog shown after a 200 result; any other code
	 * dismisses it regardless.
	 */
	protected boolean keepDialogUp;
	protected Dialog dialog;
	/**
	 * Captured by the worker thread from params and read on the UI thread when the code is 403,
	 * where it becomes the "oldPassword" argument of ChangePasswordScreen; it stays empty for
	 * operations that do not set it.
	 */
	private String savePassword = "";
	public static final int MIN_AGE_YEARS_CREATE_ACCOUNT = 14;
	
	
	/**
	 * Lazily caches AppConfig.getConfig() on first call; the context argument is not used by this
	 * body.
	 */
	static ServerConfig getActrackConfig(Context context) {
		if (actrackConfig != null) {
			return actrackConfig;
		}
		actrackConfig = AppConfig.getConfig();
		return actrackConfig;
	}
	
	/**
	 * Fills every account field from stored preferences, so it reflects whatever was last saved
	 * there.
	 */
	static ActrackClient getActrackClient(Context context) throws UnsupportedEncodingException {
		return getActrackClient(context, AppPreferences.getUserEmail(), AppPreferences.getUserPassword(), AppPreferences.getUserNameFirst(), AppPreferences.getUserNameLast());
	}
	
	static ActrackClient getActrackClient(Context context, String password) throws UnsupportedEncodingException {
		return getActrackClient(context, AppPreferences.getUserEmail(), password, AppPreferences.getUserNameFirst(), AppPreferences.getUserNameLast());
	}

	/**
	 * Builds a new client on every call; nothing here caches it, callers decide whether to keep
	 * it.
	 */
	static ActrackClient getActrackClient(Context context, String email, String password, String firstName, String lastName) throws UnsupportedEncodingException {
		return new ActrackClient(UniqueIdProvider.id(context),
				0,
				null,
				Database.database(),
				null,
				firstName,
				lastName,
				0L,
				email,
				password,
				getActrackConfig(context));
	}

	/**
	 * The worker thread, the waiting background thread and the dialog's cancel button all
	 * synchronize on this same object, so a notify from either side wakes the waiter.
	 */
	private final Object monitor = this;
	
	/**
	 * A stringResId of 0 means no progress dialog is shown for that operation.
	 */
	public static enum Operation {
		SIGNING_IN(R.string.dlg_sign_in_busy),
		FORGOT_PASSWORD(R.string.dlg_forgot_password_busy),
		CREATE_ACCOUNT(R.string.dlg_create_account_busy),
		CREATE_ANONYMOUS_ACCOUNT(0),
		LOGOUT(R.string.dlg_logout_busy),
		CHANGE_EMAIL(R.string.profile_change_email_dlgTitle),
		CHANGE_NAME(R.string.profile_change_name_dlgTitle),
		CHANGE_PASSWORD(R.string.profile_change_password_dlgTitle)
		;
		private Operation(int stringResId) {
			this.stringResId = stringResId;
		}
		final int stringResId;
	}
	
	/**
	 * The screen must be attached when the task is built; otherwise the constructor throws
	 * AssertionError rather than failing later on a null activity.
	 */
	public ServerTask(BaseScreen screen, Operation operation) {
		this.screen = screen;
		this.operation = operation;
		activity = screen.getLatchedActivity();
		if (activity == null) {
			throw new AssertionError("MXServiceTask created with fragment that is not attached!");
		}
	}

	@Override
	protected Object doInBackground(String... params) {
		// Single-element arrays let the anonymous thread hand back its result and a done flag
		// despite captured locals being effectively final.
		final Object[] results = new Object[1];
		// set once the worker thread has stored its result, so a notify sent before wait() is not lost
		final boolean[] finished = new boolean[1];
		Log.i(TAG, "Starting thread: " + operation + " accountType=" + AppPreferences.getUserAccountType() + " " + AppPreferences.getUserEmail());
		Log.d("problem", "Starting thread: " + operation + " accountType=" + AppPreferences.getUserAccountType() + " " + AppPreferences.getUserEmail());
		new Thread() {
			public void run() {
				Object result;
				try {
					switch (operation) {
					case CHANGE_EMAIL:
						// params: newEmail, password
						result = changeEmail(params[0], params[1]);
						break;
					case CHANGE_PASSWORD:
						// params: newPassword, currentPassword
						result = changePassword(savePassword = params[0], params[1]);
						break;
					case SIGNING_IN:
						// params: email, password, first, last
						result = signIn(params[0], savePassword = params[1], params[2], params[3], false);
						break;
					case CHANGE_NAME:
						// params: email, password, first, last
						result = signIn(params[0], savePassword = params[1], params[2], params[3], true);
						break;
					case FORGOT_PASSWORD:
						// params: email
						result = forgotPassword(params[0]);
						break;
					case CREATE_ACCOUNT:
						// params: first, last, email, password, optIn
						if (new org.joda.time.DateTime(Database.database().userConfig().user().birthDate() * 1000L).plusYears(MIN_AGE_YEARS_CREATE_ACCOUNT).isBeforeNow()) {
							result = createAccount(params[0], params[1], params[2], savePassword = params[3], Boolean.valueOf(params[4]));
						} else {
							result = RESULT_UNDER_MIN_AGE;
						}
						break;
					case CREATE_ANONYMOUS_ACCOUNT:
						// nothing
						result = createAnonymousAccount();
						break;
					case LOGOUT:
						// nothing
						ServerSyncManager.getInstance().stopInProgressAndWait();
						ActrackClient.clearBackupRestoreStatus();
						AppPreferences.setLastServerSyncTime(0L);
						AppPreferences.setLastExportableTime(0L);
						actrackClient = null;
						result = HttpURLConnection.HTTP_OK;
						break;
					default:
						result = null;
						break;
					}
				} catch (Exception ex) {
					result = ex;
					ex.printStackTrace();
				}
				Log.d(TAG, "Thread done with response: " + result);
				
				// Written before the synchronized block; the lock taken for notify and wait makes
				// the value visible to the waiting thread.
				results[0] = result;
				synchronized (monitor) {
					finished[0] = true;
					monitor.notify();
				}
			}
		}.start();

		try {
			synchronized (monitor) {
				// The loop exits either when the worker set the flag or when the cancel button
				// cancelled and notified; after a cancel, results[0] may still be null while the
				// worker keeps running.
				while (!finished[0] && !isCancelled()) {
					monitor.wait();
				}
			}
			Log.d(TAG, "Monitor notified");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results[0];
	}
	
	public abstract void onSuccess();

	public abstract void onError();
	
	@Override
	protected void onPreExecute() {
		if (operation.stringResId != 0) {
			dialog = screen.newDialogBuilder()
					.setTitle(operation.stringResId)
					.setView(new ProgressBar(activity))
					.setNegativeButton(R.string.sensor_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int whichButton) {
									dlg.dismiss();
									// cancel(false) does not interrupt anything; the following
									// notify is what frees doInBackground from its wait.
									cancel(false);
									synchronized (monitor) {
										monitor.notify();
									}
								}
							})
					.show();
		} else {
			dialog = null;
		}
	}

	@Override
	protected void onPostExecute(Object response) {
		// Starts at 500, so a null result or an unknown type ends as an internal error.
		int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		if (response != null) {
			if (response instanceof ActrackClient.Result) {
				ActrackClient.Result result = (ActrackClient.Result) response;
				responseCode = result.httpResponseCode;
				String description = "Desc:" + result.description + "Int:" + result.internalCode;
				// A successful result always counts as 200, whatever httpResponseCode held.
				if (result.isSuccess()) {
					if (operation == Operation.SIGNING_IN) {
						AppPreferences.setUserName(
								result.user.firstName,
								result.user.lastName);
					}
					responseCode = HttpURLConnection.HTTP_OK;
				} else if (responseCode == HttpURLConnection.HTTP_OK) {
					responseCode = result.statusCode;
					description = result.internalCode;
				}
				// A result asking for a password update overrides everything to 403, which later
				// opens ChangePasswordScreen.
				if (result.isAuthUpdatePassword()) {
					responseCode = HttpURLConnection.HTTP_FORBIDDEN;
				}
				// Internal codes only remap failures; for example FAIL0003 with an existing user
				// becomes 409 and shows the duplicate-email message, without an existing user it
				// becomes 401.
				if (responseCode != HttpURLConnection.HTTP_OK && result.internalCode != null) {
					if ("FAIL0003".equals(result.internalCode)) {
						if (result.userExists()) {
							responseCode = HttpURLConnection.HTTP_CONFLICT;
						} else {
							responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
						}
					} else if ("FAIL0004".equals(result.internalCode)) {
						responseCode = HTTP_LOCKED;
					} else if ("FAIL0004".equals(result.internalCode) || "FAIL0006".equals(result.internalCode)) {
						responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
					} else if ("FAIL0007".equals(result.internalCode)) {
						responseCode = HTTP_LOCKED;
					} else if ("FAIL0008".equals(result.internalCode)) {
						responseCode = HTTP_LOCKED;
					}
				}
				Log.i(TAG, "Server result: " + result.internalCode + ",responseCode=" + responseCode);
			} else if (response instanceof Integer) {
				responseCode = (Integer) response;
			} else {
				if (response instanceof IOException) {
					activity.getString(2131692206);
				} else if (response instanceof Exception) {
					((Exception) response).getMessage();
				}
				// Exceptions and any other type all end as 500.
				responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			}
		} else {
			responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		
		// dismiss is wrapped because the dialog's window may already be gone when the result
		// arrives.
		if (!keepDialogUp || responseCode != HttpURLConnection.HTTP_OK) {
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Results of a cancelled task produce no callbacks or alerts.
		if (!isCancelled()) {
			String alertMsg = null; 
			try {
				switch (responseCode) {
				case HttpURLConnection.HTTP_BAD_REQUEST:
					if (operation == Operation.CHANGE_EMAIL) {
						alertMsg = screen.getString(R.string.changeEmail_alertDuplicate_message);
					} else {
						alertMsg = screen.getString(R.string.service_genericErrorShort);
					}
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// onError runs only for 401; the alert is added only when the new cloud flag
					// is off.
					onError();
					if(!ChronometerApplication.NEW_CLOUD_ON) {
						alertMsg = screen.getString(operation == Operation.FORGOT_PASSWORD ? R.string.forgotPassword_alertEmail_message : R.string.signIn_alertServer_message);
					}
					break;
				case HttpURLConnection.HTTP_FORBIDDEN: {
					Bundle args = new Bundle();
					args.putString("oldPassword", savePassword);
					ChangePasswordScreen screen = new ChangePasswordScreen();
					screen.setArguments(args);
					// The local named screen shadows the field, so ServerTask.this.screen is
					// needed to reach the current screen.
					ServerTask.this.screen.swapScreen(screen);
					break;
				}
				case HttpURLConnection.HTTP_OK:
					onSuccess();
					break;
				case HttpURLConnection.HTTP_CONFLICT:
					alertMsg = screen.getString(R.string.changeEmail_alertDuplicate_message);
					break;
				case HTTP_LOCKED:
					alertMsg = screen.getString(R.string.postCreate_verify_locked);
					break;
				case RESULT_UNDER_MIN_AGE:
					alertMsg = screen.getString(2131692181);
					break;
				default:
					alertMsg = screen.getString(R.string.service_genericErrorShort);
					break;
				}
			}
			catch (IllegalStateException | NullPointerException e) {
				Log.d("BKC DEBUG", "failed with ", e);
				alertMsg=ChronometerApplication.getApplication().getString(R.string.service_genericErrorShort);
			}
			
				if (alertMsg != null) {
					// The anonymous account flow never shows an alert; any failure here still
					// reports success to the subclass.
					if(operation == Operation.CREATE_ANONYMOUS_ACCOUNT) {
							onSuccess();
							return;
					}
				AlertDialog.Builder builder = screen.newDialogBuilder()
						.setTitle(operation.stringResId)
						.setMessage(alertMsg)
						.setNegativeButton(R.string.alert_ok, null);
				// The extra button casts the screen to Summary, so this path requires that the
				// wizard's screen is one.
				if (operation == Operation.CREATE_ACCOUNT && activity instanceof WizardNewActivity) {
					builder.setPositiveButton(R.string.wizard_invisibleCaption, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Summary)screen).finishWizard();
						}
					});
				}
				try {
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Checks for cancellation between steps so a cancelled sign-in returns null early; with
	 * autoSignIn true, used for CHANGE_NAME, the stored user name is left unchanged here.
	 */
	private ActrackClient.Result signIn(String email, String password, String first, String last, boolean autoSignIn) throws IOException, InterruptedException {
		getActrackConfig(activity);
		if (isCancelled()) {
			return null;
		}
		actrackClient = getActrackClient(activity, email, password, first, last);
		if (isCancelled()) {
			return null;
		}

		ActrackClient.Result result = actrackClient.init(null, null, false, autoSignIn, "CHRONOS");
		if (result.isSuccess() && result.user != null && !autoSignIn) {
			AppPreferences.setUserName(
					result.user.firstName,
					result.user.lastName);
		}
		return result;
	}
	
	/**
	 * 423 is the standard Locked status, used for the locked-account alert.
	 */
	private static final int HTTP_LOCKED = 423;
	// result when the user is younger than MIN_AGE_YEARS_CREATE_ACCOUNT
	private static final int RESULT_UNDER_MIN_AGE = 555;

	private ActrackClient.Result forgotPassword(String email) throws IOException, InterruptedException {
		getActrackConfig(activity);
		if (isCancelled()) {
			return null;
		}
		
		return ActrackClient.resetPassword(email, getActrackConfig(activity));
	}

	/**
	 * After a successful creation a separate client is initialized with auto sign-in; its result
	 * is discarded and the creation result is returned.
	 */
	private ActrackClient.Result createAccount(String first, String last, String email, String password, boolean wantUpdates) throws IOException, InterruptedException {
		getActrackConfig(activity);
		if (isCancelled()) {
			return null;
		}

		ActrackClient.Result result;
		result = ActrackClient.userCreate(email, password, true, getActrackConfig(activity));
		if (isCancelled() || result == null) {
			return null;
		}
		
		if (result.isSuccess()) {
			ActrackClient persistentClient = ServerTask.getActrackClient(activity, email, password, first, last);
			persistentClient.init(null, null, false, true, "CHRONOS");
		}
		
		return result;
	}

	/**
	 * The device id is stored as both email and password before the server call, so the
	 * preferences change even if creation fails.
	 */
	private ActrackClient.Result createAnonymousAccount() throws IOException, InterruptedException {
		getActrackConfig(activity);
		if (isCancelled()) {
			return null;
		}
		
		String id = UniqueIdProvider.id(activity);
		
		AppPreferences.setUserEmail(id);
		AppPreferences.setUserPassword(id);
		
		return ActrackClient.userCreate(id, id, false, getActrackConfig(activity), true);
	}

	/**
	 * The client authenticates with the stored email and the supplied current password.
	 */
	private ActrackClient.Result changePassword(String newPassword, String currentPassword) throws IOException, InterruptedException {
		return ServerTask.getActrackClient(activity, currentPassword).updatePassword(newPassword);
	}

	private ActrackClient.Result changeEmail(String newEmail, String password) throws IOException, InterruptedException {
		final String currentEmail = AppPreferences.getUserEmail();
		// Anonymous accounts pass false for the list update flag.
		final boolean updateList = AppPreferences.getUserAccountType() != AppPreferences.AccountType.ANONYMOUS;
		ActrackClient actrackClient = ServerTask.getActrackClient(activity, password);
		return actrackClient.userUpdate(currentEmail, newEmail, updateList);
	}
}
