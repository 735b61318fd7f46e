package com.telnonex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * This class can be used instead of a normal {@code Activity}. This will act like
 * an {@code Activity} unless you specifically call {@code enableLogging}.
 *
 */
public abstract class FPActivity extends Activity
{
    @SuppressWarnings("unused")
    private final String logTag = "FPLogger:FPActivity";

    /**
     * The log capture for this activity, or null while logging is disabled.
     */
    public LogCapture logger;
    /**
     * Kept even while logging is off, so they are applied to the logger when enableLogging(true)
     * creates it.
     */
    private String 		header;
    private String 		filename;
    private String[] 	extraFiles;

    /**
     * Static, so the path is computed once and shared by every FPActivity in the process.
     */
    private static String defaultLogFilePath;

    /** Enable or disable debug logging. */
    protected void enableLogging(boolean enable)
    {
        // Enabling again reuses the existing logger; disabling only drops the reference.
        if(enable) {
            if(logger == null) {
                logger = LogCapture.create(this);
            }

            logger.setHeader(header);
            logger.setFilename(filename);
            logger.setExtraFiles(extraFiles);
        } else {
            logger = null;
        }

        getLogFilePath();

        // Runs on both enable and disable, replacing any list set earlier through setExtraFiles().
        setExtraFiles(new String[]{
                        getDatabasePath("ActivityStorageDB").getPath(),
                        getDatabasePath("ActiveBandDB").getPath(),
                        defaultLogFilePath,
        });
    }

    /** Define a header that gets transmitted with all selected logs. */
    protected void setHeader(String header)
    {
        if(logger != null)   logger.setHeader(header);
        this.header = header;
    }

    /** Define a filename for logs to be stored under. */
    protected void setFilename(String filename)
    {
        if(logger != null)   logger.setFilename(filename);
        this.filename = filename;
    }

    /** Define a set of additional files to include in the report. */
    public void setExtraFiles(String[] files)
    {
        if(logger != null)   logger.setExtraFiles(files);
        extraFiles = files;
    }


    /** You can call this from your activity to get access to the various logger features.
     *
     * @return the LogCapture class, or null if logging is disabled.
     */
    protected LogCapture getLogger()
    {
        return logger;
    }

    /**
     * Disables logging when the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        enableLogging(false);
    }

    /**
     * Passes the saved state on to the logger, if any.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (logger != null) logger.onSaveInstanceState(outState);
    }

    /**
     * Passes the restored state on to the logger, if any.
     *
     * @param savedInstanceState Bundle containing the activity's previous state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if(logger != null) logger.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Calls the super's onKeyDown method, unless the logger handles the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The logger gets the key first; only keys it does not consume reach the Activity.
        if ((logger != null) && logger.onKeyDown(keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    private void getLogFilePath()
    {
        // Without a files directory the path becomes empty; being non-null, it is never
        // recomputed, and the empty entry still goes into the extra files list.
        if (defaultLogFilePath == null) {
	        Context ctx = getApplicationContext();
	        if ((ctx != null) && (ctx.getFilesDir()!=null)) {
	        	defaultLogFilePath = ctx.getFilesDir().getAbsolutePath() + "/active.log";
	        } else {
	        	defaultLogFilePath = "";
	        }
        }
    }

}
