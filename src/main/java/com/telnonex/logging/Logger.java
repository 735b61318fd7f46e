/*
 * Static front end to one FileLogRenderer: each public static call forwards to the renderer built
 * by the private constructor when the class loads, and the renderer does all the file work. It
 * also acts as an uncaught-exception handler that asks for the log file to be closed, and it
 * offers synchronized number-to-string helpers that share two static builders.
 */
package com.telnonex.logging;

import android.util.Log;

import com.telnonex.logging.Logger2.LogColor;

public class Logger implements Thread.UncaughtExceptionHandler {

	public final static String DEFAULT_TAG = "Fullpower";

	public final static String DEFAULT_LOG_FILE_NAME = "active.log";

	private final static String LOG_TAG = "LogRenderer";
	

	// singleton object
	private static final Logger singleton = new Logger();
	
	// private member variables
	private final FileLogRenderer renderer;
	
	// static member variables
	private final static StringBuilder formatBuilder = new StringBuilder();
	/**
	 * Shared by the format methods, which are synchronized on the class so they never interleave
	 * on these builders.
	 */
	private final static StringBuilder formatOutput = new StringBuilder();

	
	private Logger() {
		Log.i(LOG_TAG, "DEFAULT_LOG_FILE_PATH: ");
		renderer = new FileLogRenderer();
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Only logs and asks the renderer to close; the exception is not rethrown or passed on,
		// and a failure while closing is logged as well.
		try {
			Log.e(LOG_TAG, "uncaughtException t: " + t + " e: " + e.getMessage(), e);
			renderer.close();
		} catch (Throwable throwable) {
			Log.e(LOG_TAG, "uncaughtException, while closing the file t:" + t + " e: " + throwable.getMessage(), throwable);
		}
	}

	public static void setEncryptLog(boolean encrypted) {
		singleton.renderer.setEncrypted(encrypted);
	}
	
	public static void setLogFileName(String fileName) {
		Log.d(LOG_TAG, "setLogFileName fileName: " + fileName);
		singleton.renderer.setLogFileName(fileName);
	}

	public static void setLogFileNameToDefault() {
		// This is the same name manageArchivedLogs matches, so rolled-over copies of this file
		// count as archives.
		singleton.renderer.setLogFileName(DEFAULT_LOG_FILE_NAME);
		Log.d(LOG_TAG, "setLogFileNameToDefault sendLogMessageCallsCount: " + singleton.renderer.getSendLogMessageCallsCount() + " fileChannelWriteCount: " + singleton.renderer.getFileChannelWriteCount());
	}
	
	/**
	 * Synchronized on Logger.class, so concurrent callers deposit one at a time.
	 */
	public synchronized static void sendLogMessage( String tag, String message, LogColor color ) {
		singleton.renderer.sendLogMessage(tag, message, color);
	}
	
	private static void sendLogMessageToLogcat( String tag, String message, LogColor color ) {
	   // Maps each LogColor to an android Log level; PLAIN goes to verbose, and any other value
	   // goes to standard output.
	   switch (color) {
       case INFO:
          Log.i(tag, message);
          break;
       case DEBUG:
           Log.d(tag, message);
           break;
       case WARNING:
          Log.w(tag, message);
          break;
       case ERROR:
          Log.e(tag, message);
          break;
       case PLAIN:
           Log.v(tag, message);
           break;
       default:
           System.out.println(message);
           break;
	   }
	}
	
    public synchronized static String format( int value, int paddingLenght ) {
    	formatOutput.setLength(0);
    	formatBuilder.setLength(0);
    	formatBuilder.append('%');
        if (paddingLenght > 0) {
        	formatBuilder.append(paddingLenght);
        }
        formatBuilder.append('d');
        return Integer.toString(value);
    }	

    public synchronized static String format( double value, int numDecimals) {
    	// Zero decimals truncates toward zero through the int cast: 2.9 gives "2" and -2.9 gives
    	// "-2", and values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
    	if (numDecimals == 0) {
    		return Integer.toString((int)value);
    	}
    	formatOutput.setLength(0);
    	formatBuilder.setLength(0);
    	formatBuilder.append('%');
        formatBuilder.append('.');
        formatBuilder.append(numDecimals);
        formatBuilder.append('f');
        return Double.toString(value);
    }	

    public synchronized static String format( double value, int numDecimals, int paddingLenght ) {
    	formatOutput.setLength(0);
    	formatBuilder.setLength(0);
        formatBuilder.append('%');
        formatBuilder.append(paddingLenght);
        formatBuilder.append('.');
        formatBuilder.append(numDecimals);
        formatBuilder.append('f');
        return Double.toString(value);
    }

    public static boolean isLogFileOpen() {
    	return singleton.renderer.isLogFileOpen();
    }
}
