package com.telnonex.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

/**
 * This class can be used instead of a normal {@code FragmentActivity}. This will act like
 * a {@code FragmentActivity} unless you specifically call {@code enableLogging}.
 *
 */
public abstract class FPFragmentActivity extends FragmentActivity
{
    @SuppressWarnings("unused")
    private final String logTag = "FPLogger:FPFragmentActivity";

    /**
     * Unlike in FPActivity, the logger is private and reachable only through getLogger().
     */
    private LogCapture logger;
    /**
     * Stored while logging is off and handed to the logger once enableLogging(true) creates it.
     */
    private String 		header;
    private String 		filename;
    private String[] 	extraFiles;

    /**
     * Per instance here, so each activity computes its own log path on its first enableLogging()
     * call.
     */
    private String defaultLogFilePath = null;

    /** Enable or disable debug logging. */
    protected void enableLogging(boolean enable)
    {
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

        // Rebuilt on every enableLogging() call, overwriting any extra files set before.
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
    protected void setExtraFiles(String[] files)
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
        // Keys consumed by the logger never reach FragmentActivity.
        if ((logger != null) && logger.onKeyDown(keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    private void getLogFilePath()
    {
        // An empty path is cached when no files directory exists, so it is never retried for this
        // instance.
        if (defaultLogFilePath == null) {
	        Context ctx = getApplicationContext();
	        if ((ctx != null) && (ctx.getFilesDir()!=null)) {
	        	// Resolves to active.log inside the files directory, the same file name FPActivity
	        	// uses.
	        	defaultLogFilePath = ctx.getFilesDir().getAbsolutePath() + "/active.log";
	        } else {
	        	defaultLogFilePath = "";
	        }
        }
    }

}
