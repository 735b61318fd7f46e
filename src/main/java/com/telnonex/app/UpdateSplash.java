package com.telnonex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * There can be times when you want to check an app's version with what's posted on the web
 * so that you can offer to redirect the user to download the app.
 *
 */
public class UpdateSplash extends FPActivity
{
	/**
	 * Empty until setCompareVersion() is called, so any non-blank first line then counts as a new
	 * version.
	 */
	private String 	versionToCheck = "";
	private String 	checkURL;
	private String 	getNewURL;
	/**
	 * Written by the check thread and read by needsNewVersion(); false until a check finishes.
	 */
	private boolean needsNewVersion;

	/** If a new version is needed, prompts the user to download it; otherwise the
	 * given intent is started.
	 *
	 * @param intent launched if no new version is needed, or if the user chooses to
	 *        continue with the current version.
	 */
	protected void promptOrContinue(Intent intent) {
		// Uses whatever result exists now; a check still running counts as no new version.
		if(needsNewVersion()) {
			promptDownload(intent);
		} else {
			startActivity(intent);
		}
	}
	
	/**
	 * Based on what you've set with {@link #setCompareVersion(String)} and
	 * {@link #setVersionCheckURL(String)}, this reads the current version on a different
	 * thread and compares it with the version of this app. The result is available through
	 * {@link #needsNewVersion()}.
     * <p>NOTE: You need to declare INTERNET in your AndroidManifest.xml
	 */
	protected void startUpdateCheck()
	{
		// Any failure, including an unset checkURL, is logged and leaves the result false.
		Thread queryServer = new Thread() {
			 public void run() {
				  BufferedReader in = null;
				  boolean newVersion = false;
			      try {
			            URL url = new URL(checkURL);
			            in = new BufferedReader(new InputStreamReader(url.openStream()));
			            String str;
			            
			            // Only the trimmed first line is compared; any difference, older or newer,
			            // counts as a new version.
			            if((str = in.readLine()) != null){
			            	// A version that differs from ours means a new one is available.
			            	if(!versionToCheck.equals(str.trim())) {
			            		newVersion = true;
			            	}
			            }
			        } catch (Exception e) {
			        	Log.e("SPLASH", "Exception trying to determine current version.", e);
			        } finally {
			            try {
			                if(in != null) in.close();
			            } catch (IOException ex) {
			            	// ignored
			            }
			            // Set in finally, so every finished check overwrites the previous result,
			            // a failed one with false.
			            needsNewVersion = newVersion;
			        }
			 }
		};
		
		queryServer.start();
	}
	
	/** Lets you prompt the user for a download. "Download Now" opens the download page,
	 * "Use Current" starts the given intent.
	* <br>
	* <br>
 	* @param doIt the intent that should get launched when the user chooses not to get the
 	* updated version now.
 	*/
	protected void promptDownload(final Intent doIt)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick one of the two buttons.
		builder.setCancelable(false);
		builder.setTitle("Warning!");
		builder.setMessage("A new version of this application is available. If you don't wish to " +
				"download it right now, press continue.");
		
		builder.setPositiveButton("Download Now", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getNewURL));
				startActivity(intent);
			}
		});

		// Only this button starts the given intent; Download Now does not.
		builder.setNegativeButton("Use Current", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				startActivity(doIt);
			}
		});
		
		builder.show();
	}
	
	/**
	 * Identify the URL that should be queried when it's time to check for the latest
	 * version. The first line it serves is taken as the newest version.
	 * @param url the version check URL
	 */
	protected void setVersionCheckURL(String url)
	{
		checkURL = url;
	}
	
	/**
	 * Sets the download page the user is sent to if they wish to download the current version.
	 * @param url the download page URL
	 */
	protected void setDownloadPageURL(String url)
	{
		getNewURL = url;
	}
	
	/**
	 * Sets the current version of this app, which is compared with the version read from the
	 * version check URL. A null value is ignored.
	 *
	 * @param versionString something like "1.1"
	 */
	protected void setCompareVersion(String versionString)
	{
		if(versionString != null) {
			// Both sides are trimmed, so surrounding whitespace never causes a mismatch.
			versionString = versionString.trim();
			this.versionToCheck = versionString;
		}
	}
	
	/** Returns the result of the last completed update check. If no check has completed,
	 * this returns false.
	 *
	 * @return true if you need to get a new copy of the software, otherwise false.
	 */
	protected boolean needsNewVersion()
	{
		return needsNewVersion;
	}
}
