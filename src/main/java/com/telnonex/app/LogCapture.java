package com.telnonex.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The LogCapture class captures debug data (logcat output, a screen capture,
 * user notes, extra files and version information) into the FPRecords
 * directory on external storage.
 * 
 * For Activity:
 *   1) A volume up + volume down chord, the camera key or a long press of the
 *   D key will capture logs (see onKeyDown).
 *   2) A snapshot of the screen is taken and a notes dialog is shown.
 * 
 * For Service:
 *   1) No snapshot is taken and no notes dialog is shown.
 *   2) A file containing version information is written.
 * 
 * Additionally, LogCapture can provide a broadcast receiver that captures logs
 * whenever it receives a broadcast.
 */
public class LogCapture
{
	static final int REQUEST_CODE = 1;

	private static final int LOG_MODE_ACTIVITY = 1;
	private static final int LOG_MODE_SERVICE = 2;
	private static final int LOG_MODE_AUX = 3;

	private static final long UP_DOWN_CHORD_MAX_TIME = 100;
	private static final String RECORD_DIR = "FPRecords";

	static final String PACKAGE_SEPARATOR_CHAR = ".";
	static final String FILENAME_STR_KEY = "filename";
	static final String LOGGER_INTERFACE_NAME = "FPLOGGER";
	static final String HEADER_STR_KEY = "header";

	
	// ///////
	// Internal Implementation details
	// ///////

	// Each TOAST_FLAG_* case is the bit offset of a 4 bit status field
	private static final int TOAST_FLAG_UNKNOWN = 0;
	private static final int TOAST_FLAG_LOG = 0;
	private static final int TOAST_FLAG_SCREEN = 4;
	private static final int TOAST_FLAG_NOTES = 8;
	private static final int TOAST_FLAG_VERSION = 12;
	private static final int TOAST_FLAG_EXTRAS = 16;
	/**
	 * Each status field is 4 bits wide, so the five fields use bits 0 to 19.
	 */
	private static final int TOAST_FLAG_MASK = 15;

	private static final int TOAST_FLAG_PENDING = 1;
	private static final int TOAST_FLAG_STARTED = 2;
	private static final int TOAST_FLAG_COMPLETE = 3;
	private static final int TOAST_FLAG_ERROR = 15;

	private static final String[] TOAST_LABELS = { "Logs", "Scrn", "Note",
			"Vers", "Xtra" };
	private static final String VERSION_CLASS_NAME = "Version";
	private static final String logTag = "FPLogger";

	/**
	 * 0 means not pressed. The current time minus 0 is far above UP_DOWN_CHORD_MAX_TIME, so no
	 * chord matches.
	 */
	private long downVolumePressed = 0;
	private long upVolumePressed = 0;
	private File sdcard;
	private File targetDir;
	private String filename;
	private String header;
	private String loggerInterfaceName;
	private String[] extraFiles;

	private NotesDialog notesDialog = null;

	private boolean systemLogEnabled = true;
	private boolean scEnabled = true;
	private boolean notesEnabled = true;
	private boolean filesEnabled = true;
	private boolean versionFileEnabled = true;

	private final Context context;
	private final SimpleDateFormat dateFormat;
	private final Handler handler;

	/**
	 * Static, so every LogCapture instance shares one toast and one status word.
	 */
	private static Toast theToast;
	private static int toastFlags;

	// ///////
	// Construction and invocation
	// ///////
	private LogCapture(Context context)
	{
		this.context = context;

		// Default target directory is on sdcard
		sdcard = Environment.getExternalStorageDirectory();
		String testfilepath = sdcard.getPath() + File.separator + RECORD_DIR;
		targetDir = new File(testfilepath);

		// Timestamp formatter for filenames
		dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");

		this.getVersionString();

		// The no-argument Handler binds to the Looper of the constructing thread. Toast updates
		// from worker threads are posted back to that thread.
		handler = new Handler();
	}

	/**
	 * Convenience method to instantiate a new LogCapture from an activity
	 * instance.
	 * 
	 * @param activity
	 * @return LogCapture
	 */
	public static LogCapture create(Activity activity)
	{
		LogCapture instance = new LogCapture(activity);
		instance.setLogMode(LOG_MODE_ACTIVITY);
		return instance;
	}

	/**
	 * Convenience method to instantiate a new LogCapture from a service.
	 * 
	 * @param service
	 * @return LogCapture
	 */
	public static LogCapture create(Service service)
	{
		LogCapture instance = new LogCapture(service);
		instance.setLogMode(LOG_MODE_SERVICE);
		return instance;
	}
	
	/**
	 * Sets the header written at the top of the note and version files
	 * 
	 * @param headerStr
	 *            String to be inserted into the written text files
	 */
	public void setHeader(String headerStr)
	{
		this.header = headerStr;
	}

	/**
	 * If there is an open NotesDialog, save its state. Activity needs to invoke
	 * it in onSaveInstanceState().
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		if (notesDialog != null)
		{
			savedInstanceState.putBundle("dialogBundle", notesDialog.onSaveInstanceState());
		}
	}

	/**
	 * If there was an open NotesDialog, recreate it with its state. Activity
	 * needs to invoke it in onRestoreInstanceState(Bundle savedInstanceState).
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Bundle dialogBundle = savedInstanceState.getBundle("dialogBundle");
		// The dialog is recreated only when onSaveInstanceState stored one.
		if (dialogBundle != null)
		{
			if (notesDialog == null)
			{
				notesDialog = new NotesDialog(context);
			}
			notesDialog.onRestoreInstanceState(dialogBundle);
		}
	}

	/**
	 * Activity should call this method in the onKeyDown instance method.
	 * 
	 * @param keyCode
	 *            Code of the key pressed. Same as you would get in onKeyDown.
	 * @param event
	 *            KeyEvent argument received in onKeyDown.
	 * @return boolean returns true if the key event was used
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Defaults to consuming the key and capturing. Each case that should not capture clears
		// this flag.
		boolean keyResult = true;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Check whether volume up was < MAX_TIME ago, else record volume down time
			long downTime = System.currentTimeMillis();
			// The first key of the chord records its time and is not consumed. A second key within
			// 100 ms consumes the event and triggers a capture. Example: up at 1000 ms and down at
			// 1060 ms gives 60 < 100, so a capture starts. Both times are reset to 0 so a third
			// press cannot retrigger.
			if ((downTime - this.upVolumePressed) < UP_DOWN_CHORD_MAX_TIME)
			{
				this.upVolumePressed = this.downVolumePressed = 0;
			}
			else
			{
				this.downVolumePressed = downTime;
				keyResult = false;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Check whether volume down was < MAX_TIME ago, else record volume up time
			long upTime = System.currentTimeMillis();
			if ((upTime - this.downVolumePressed) < UP_DOWN_CHORD_MAX_TIME)
			{
				this.upVolumePressed = this.downVolumePressed = 0;
			}
			else
			{
				this.upVolumePressed = upTime;
				keyResult = false;
			}
			break;
		// The power key is never consumed.
		case KeyEvent.KEYCODE_POWER:
			keyResult = false;
			break;
		// The camera key is always consumed and always starts a capture.
		case KeyEvent.KEYCODE_CAMERA:
			break;
		case KeyEvent.KEYCODE_D:
			// Only a long press triggers a capture
			if (!event.isLongPress())
			{
				keyResult = false;
			}
			break;
		default:
			keyResult = false;
			break;
		}

		if (keyResult)
		{
			captureLogs();
		}
		return keyResult;
	}

	// ///////
	// Logging
	// ///////

	void captureLogs(String dataDir, String filename)
	{

		if (systemLogEnabled)
		{
			// startToast resets the shared status fields and creates theToast. It runs before the
			// other steps, which post their updates to that toast.
			startToast();
			updateToast(TOAST_FLAG_LOG, TOAST_FLAG_STARTED);
			writeLog(filename);
		}
		if (scEnabled)
		{
			writeScreenCapture(filename);
		}
		// The notes dialog needs an Activity window. Service mode enables notes, but a Service
		// context still skips the dialog here.
		if (notesEnabled && (context instanceof Activity))
		{
			showNotesDialog(filename);
		}
		if (filesEnabled)
		{
			writeExtraFiles(filename);
		}
		if (versionFileEnabled)
		{
			writeVersionFile(filename);
		}
	}

	void setLogMode(int mode)
	{
		Log.d(logTag, "setLogMode(): mode = " + mode);

		switch (mode)
		{
		// Activity mode writes no version file. Service mode writes one and also turns off the
		// screen capture, which needs an Activity.
		case LOG_MODE_ACTIVITY:
			enableSystemLog(true);
			enableScreenCapture(true);
			enableNotes(true);
			enableFiles(true);
			enableVersionFile(false);
			break;
		case LOG_MODE_SERVICE:
			enableSystemLog(true);
			enableScreenCapture(false);
			enableNotes(true);
			enableFiles(true);
			enableVersionFile(true);
			break;
		// Aux mode only copies extra files and writes the version file. No log capture runs, so
		// startToast is never called.
		case LOG_MODE_AUX:
			enableSystemLog(false);
			enableScreenCapture(false);
			enableNotes(false);
			enableFiles(true);
			enableVersionFile(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the filename to be used for the captured files instead of the
	 * default timestamp.
	 */
	void setFilename(String filenameStr)
	{
		this.filename = filenameStr;
	}

	/**
	 * The list of absolute file paths to extra files that should be captured
	 * with the debug capture
	 */
	void setExtraFiles(String[] absoluteFilePaths)
	{
		this.extraFiles = absoluteFilePaths;
	}

	/**
	 * Set systemLogEnabled to true if you want system logcat to be invoked on
	 * captureLogs. (Default = true)
	 */
	private void enableSystemLog(boolean enabled)
	{
		this.systemLogEnabled = enabled;
	}

	/**
	 * Set screenCaptureEnabled to true if you want a screencapt to be invoked
	 * on captureLogs. (Default = true)
	 */
	private void enableScreenCapture(boolean enabled)
	{
		this.scEnabled = enabled;
	}

	/**
	 * Set notesDialogEnabled to true if you want the notes dialog to be invoked
	 * on captureLogs. (Default = true)
	 */
	private void enableNotes(boolean enabled)
	{
		this.notesEnabled = enabled;
	}

	/**
	 * Set filesEnabled to true if you want to copy other files with the debug
	 * capture.
	 */
	private void enableFiles(boolean enabled)
	{
		this.filesEnabled = enabled;
	}

	/**
	 * Set versionFileEnabled to true if you want to create a file containing
	 * version number information.
	 */
	private void enableVersionFile(boolean enabled)
	{
		this.versionFileEnabled = enabled;
	}

	/**
	 * Get the filename (timestamp) default
	 * 
	 * @return Returns a timestamped filename unless it was overriden.
	 */
	private String getFilename()
	{
		// The default name is a new timestamp for each capture. A name set with setFilename is
		// reused, so later captures overwrite the earlier files.
		return (this.filename == null) ? getDateString() : this.filename;
	}

	/**
	 * Starts a log capture if the external storage is mounted and writeable.
	 */
	public void captureLogs()
	{
		// A capture needs both writable external storage and the mounted state. Otherwise nothing
		// is written and the user sees a toast.
		if (sdcard.canWrite()
				&& Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState()))
		{
			// The header is filled in once from the version text and kept for later captures. It
			// stays null when no Version class is found.
			if (header == null)
			{
				header = this.getVersionString();
			}
			String filename = getFilename();
			isDirectoryReady();
			captureLogs(getTargetDirString(), filename);
		}
		else
		{
			Log.w(logTag, "captureLogs(): SD card not writeable, capture aborted");
			Toast.makeText(context, "SD card not writeable, capture aborted",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Note: writeScreenCapture only operates on context instance of Activity
	 */
	private void writeScreenCapture(final String filename)
	{

		if (context instanceof Activity)
		{
			updateToast(TOAST_FLAG_SCREEN, TOAST_FLAG_STARTED);
			Rect frame = new Rect();

			View view = ((Activity) context).getWindow().findViewById(
					android.R.id.content);
			// The content view must already be laid out, because Bitmap.createBitmap rejects a
			// width or height of 0.
			Bitmap screenCapt = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screenCapt);
			// The view is drawn into the bitmap on the calling thread. Only the PNG compression
			// and the file write move to a worker thread.
			view.draw(canvas);

			writeImageFile(screenCapt, filename);
		}
		else
		{
			Log.w(logTag, "Screen capture aborted.  NOT an Activity");
		}
	}

	private void writeImageFile(final Bitmap screenCapt, final String filename)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				if (isDirectoryReady())
				{
					String filepath = targetDir.getPath() + File.separator
							+ filename + ".png";

					try
					{
						BufferedOutputStream os = new BufferedOutputStream(
								new FileOutputStream(filepath));
						// PNG is lossless, so the quality argument has no effect.
						screenCapt.compress(Bitmap.CompressFormat.PNG, 100, os);
						os.flush();
						os.close();
					}
					catch (FileNotFoundException e)
					{
						Log.w(logTag, "Could not open file: " + filepath
								+ "\n" + e.toString());
					}
					catch (IOException e)
					{
						Log.w(logTag, "Error writing file" + "\n" + e.toString());
					}
				}

				// Reported as Complete whether or not the directory was ready or the write
				// succeeded.
				updateToast(TOAST_FLAG_SCREEN, TOAST_FLAG_COMPLETE);
			}
		}.start();
	}

	private void writeLog(final String filename)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// logcat -v threadtime -d -f <filename>
				String filepath = targetDir.getPath() + File.separator
						+ filename + ".log.txt";
				try
				{
					// exec returns once logcat has started. With -d, logcat dumps the current
					// buffer to the file and exits, so Complete means the process was launched.
					// Only a failed launch shows ERR.
					Runtime.getRuntime().exec(
							new String[] { "logcat", "-v", "threadtime", "-d",
									"-f", filepath });
				}
				catch (IOException e)
				{
					Log.e(logTag, "Error starting logcat");
					updateToast(TOAST_FLAG_LOG, TOAST_FLAG_ERROR);
					return;
				}
				updateToast(TOAST_FLAG_LOG, TOAST_FLAG_COMPLETE);
			}
		}.start();
	}

	/**
	 * Writes notes to a file corresponding to the passed filename (with
	 * .note.txt suffix added).
	 */
	void writeNotes(final String notes, final String filename)
	{
		if (targetDir == null)
		{
			targetDir = getTargetDir();
		}

		new Thread()
		{
			@Override
			public void run()
			{
				String path = targetDir.getPath() + File.separator + filename
						+ ".note.txt";
				// Notes that are empty or only whitespace write no file, but the step is still
				// marked Complete.
				final String trimmednotes = notes.trim();

				if (trimmednotes.length() != 0)
				{
					updateToast(TOAST_FLAG_NOTES, TOAST_FLAG_STARTED);
					writeTextFile(trimmednotes, path);
				}
				updateToast(TOAST_FLAG_NOTES, TOAST_FLAG_COMPLETE);
			}
		}.start();
	}

	private void writeTextFile(String text, String filename)
	{
		BufferedWriter bw = null;
		try
		{
			File file = new File(filename);
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					file), "UTF8"));
			// The header, when present, goes before the text of every note and version file.
			if (header != null)
			{
				bw.write(header);
				bw.write("\n");
			}
			bw.write(text);
			bw.flush();
		}
		catch (IOException e)
		{
			Log.w(logTag, "Problem writing file: " + filename + "\n"
					+ e.toString());
		}
		finally
		{
			// A failure on close is ignored, because the content was already flushed or the write
			// had failed.
			try
			{
				if (bw != null)
				{
					bw.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	private boolean isDirectoryReady()
	{
		boolean isDirectoryReady = false;

		try
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()) && sdcard.canWrite())
			{
				// mkdir creates only the last path level. The second exists() check covers a mkdir
				// that failed.
				if (!targetDir.exists())
				{
					targetDir.mkdir();
				}

				if (targetDir.exists() && targetDir.canWrite())
				{
					isDirectoryReady = true;
				}
			}
		}
		catch (SecurityException e)
		{
			Log.w(logTag, "Could not access FPRecords" + "\n" + e.toString());
		}
		return isDirectoryReady;
	}

	private void showNotesDialog(String filename)
	{
		notesDialog = new NotesDialog(context);
		notesDialog.setFilename(filename);
		notesDialog.show();
	}

	private void writeExtraFiles(String filename)
	{
		if (extraFiles != null)
		{
			updateToast(TOAST_FLAG_EXTRAS, TOAST_FLAG_STARTED);
			for (int i = 0; i < extraFiles.length; i++)
			{
				String extraFileName = new File(extraFiles[i]).getName();
				String filepath = targetDir.getPath() + File.separator
						+ filename + "." + extraFileName;
				// Copies run on the calling thread. A missing source file is skipped without a log
				// entry. Example: filename "cap1" and extra file "/x/db.sqlite" give
				// "cap1.db.sqlite" in the target directory.
				copyFile(extraFiles[i], filepath);
			}
			updateToast(TOAST_FLAG_EXTRAS, TOAST_FLAG_COMPLETE);
		}
	}

	private void writeVersionFile(final String filename)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String path = targetDir.getPath() + File.separator + filename
						+ ".version.txt";

				String verStr = getVersionString();
				if (verStr != null && verStr.length() != 0)
				{
					updateToast(TOAST_FLAG_VERSION, TOAST_FLAG_STARTED);
					writeTextFile(verStr, path);
				}
				updateToast(TOAST_FLAG_VERSION, TOAST_FLAG_COMPLETE);
			}
		}.start();
	}

	private void copyFile(String inFile, String outFile)
	{
		File inFileFC = new File(inFile);
		File outFileFC = new File(outFile);

		if (inFileFC.exists())
		{
			try
			{
				FileChannel inChannel = new FileInputStream(inFileFC)
						.getChannel();
				FileChannel outChannel = new FileOutputStream(outFileFC)
						.getChannel();
				// Copies from position 0 for the full source size.
				outChannel.transferFrom(inChannel, 0, inChannel.size());
				inChannel.close();
				outChannel.close();
			}
			catch (IOException e)
			{
				Log.w(logTag, "copyFile from " + inFile + " to " + outFile
						+ " FAILED! " + e);
				return;
			}
		}
	}

	// ////////
	// Helper methods
	// ////////

	private String getDateString()
	{
		return dateFormat.format(new Date());
	}

	private String getTargetDirString()
	{
		sdcard = Environment.getExternalStorageDirectory();
		return sdcard.getPath() + File.separator + RECORD_DIR;
	}

	private File getTargetDir()
	{
		return new File(getTargetDirString());
	}

	private String getVersionString()
	{
		String verStr = null;
		// Looks up the class named after the package plus ".Version" and reads seven static String
		// fields by reflection. A missing class or field, or a field that is not a String, lands
		// in the catch, and the method then returns null.
		String className = context.getPackageName() + PACKAGE_SEPARATOR_CHAR
				+ VERSION_CLASS_NAME;
		Class<?> versionClass;
		try
		{
			versionClass = Class.forName(className);
			String project_name = (String) versionClass.getDeclaredField(
					"PROJECT_NAME").get(null);
			String manifest_project = (String) versionClass.getDeclaredField(
					"MANIFEST_PROJECT").get(null);
			String version_name = (String) versionClass.getDeclaredField(
					"VERSION_NAME").get(null);
			String version_code = (String) versionClass.getDeclaredField(
					"VERSION_CODE").get(null);
			String svn_rev = (String) versionClass.getDeclaredField(
					"SVN_REVISION").get(null);
			String build_time = (String) versionClass.getDeclaredField(
					"BUILD_TIME").get(null);
			String build_type = (String) versionClass.getDeclaredField(
					"BUILD_TYPE").get(null);
			verStr = new StringBuffer()
					.append("------------------------------------------------------------------\n")
					.append("PROJECT_NAME: " + "\t\t" + project_name + "\n")
					.append("MANIFEST_PROJECT: " + "\t" + manifest_project
							+ "\n")
					.append("VERSION_NAME: " + "\t\t" + version_name + "\n")
					.append("VERSION_CODE: " + "\t\t" + version_code + "\n")
					.append("SVN_REVISION: " + "\t\t" + svn_rev + "\n")
					.append("BUILD_TIME: " + "\t\t" + build_time + "\n")
					.append("BUILD_TYPE: " + "\t\t" + build_type + "\n")
					.append("------------------------------------------------------------------\n")
					.append("\n\n").toString();
		}
		catch (Exception e)
		{
			Log
					.w(logTag, "getVersionString(): could not get version info: "
							+ e);
		}
		return verStr;
	}

	/**
	 * Returns a receiver that starts a log capture for every broadcast it
	 * receives.
	 */
	private BroadcastReceiver getActionCameraReceiver()
	{
		// Starts a capture for every broadcast it receives, whatever the action.
		return new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.d(logTag, "ActionCameraReceiver: onReceive() for package "
						+ context.getPackageName());
				captureLogs();
			}
		};
	}
	
	
	// ///////
	// Nested classes
	// ///////

	private class NotesDialog extends Dialog implements
			View.OnClickListener
	{
		private String filename;

		NotesDialog(Context context)
		{
			super(context);
			this.setTitle("Debug capture");
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			int id = 2131427488;
			setContentView(id);

			int okBtnId = 2131296709;
			Button b = (Button) findViewById(okBtnId);
			b.setOnClickListener(this);
		}

		@Override
		public Bundle onSaveInstanceState()
		{
			Bundle bundle = super.onSaveInstanceState();
			// The capture filename is saved so that a restored dialog writes its notes beside the
			// files from the original capture.
			bundle.putString(FILENAME_STR_KEY, this.filename);
			return bundle;
		}

		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState)
		{
			super.onRestoreInstanceState(savedInstanceState);
			this.filename = savedInstanceState.getString(FILENAME_STR_KEY);
		}

		@Override
		public void onClick(View view)
		{
			int okBtnId = 2131296709;

			if (view.getId() == okBtnId)
			{
				this.dismiss();
				// Cleared so that onSaveInstanceState stops saving a dialog that has been
				// dismissed.
				notesDialog = null;
				int noteId = 2131297112;
				EditText note = (EditText) findViewById(noteId);
				writeNotes(note.getText().toString(), filename);
			}
		}

		public void setFilename(String filename)
		{
			this.filename = filename;
		}
	}

	private void startToast()
	{
		int pending = TOAST_FLAG_PENDING;
		// Sets Pending in four fields and leaves the extras field at 0, so Xtra only appears once
		// writeExtraFiles reports Started. This replaces the flags from any earlier capture,
		// because toastFlags is static.
		toastFlags = (pending << TOAST_FLAG_LOG)
				| (pending << TOAST_FLAG_SCREEN)
				| (pending << TOAST_FLAG_NOTES)
				| (pending << TOAST_FLAG_VERSION);
		theToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		showToast();
	}

	private void showToast()
	{
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				// Cancels the shown toast so the new text replaces it instead of queueing another
				// toast.
				theToast.cancel();

				StringBuffer sb = new StringBuffer(128);
				for (int i = 0; i < TOAST_LABELS.length; i++)
				{
					// Each label owns a 4-bit field at bit offset i*4, so label order must match
					// the TOAST_FLAG_* offsets. Right after startToast, toastFlags is 0x1111: the
					// Logs, Scrn, Note and Vers fields read 1 (Pending) and Xtra reads 0, so Xtra
					// is left out.
					int status = (toastFlags >> (i * 4)) & 0x000F;
					if (status != 0)
					{
						sb.append(TOAST_LABELS[i]);
						sb.append(" capture... ");
						String stat = (status == TOAST_FLAG_PENDING) ? "Pending"
								: (status == TOAST_FLAG_STARTED) ? "Started"
										: (status == TOAST_FLAG_COMPLETE) ? "Complete"
												: "ERR";
						sb.append(stat).append("\n");
					}
				}
				// Drops the trailing "\n" added after the last status line.
				sb.setLength(sb.length() - 1);
				theToast.setText(sb.toString());
				theToast.show();
			}
		});
	}

	private void updateToast(int _case, int status)
	{
		// A status must fit in the 4-bit field. Values run from 1 up to TOAST_FLAG_ERROR (15), and
		// anything wider throws instead of spilling into the next field.
		if ((status & ~TOAST_FLAG_MASK) != 0)
		{
			throw new Error();
		}

		// Example: _case 8 with status 2 builds the mask 0xF00, clears bits 8 to 11, then ORs in
		// 0x200. The other fields keep their values.
		int mask = TOAST_FLAG_MASK << _case;
		toastFlags &= ~mask;
		toastFlags |= status << _case;
		showToast();
	}

}
