/*
 * Callbacks for overall progress, firmware download percentage and completion, and user
 * configuration being sent.
 */
package com.telnonex.synchromesh;

public interface FirmwareProgressListener
	{
	public void notifyProgress(int percent);
	public void notifyFirmwareDownloadProgress(int percent);
	public void notifyFirmwareDownloadComplete();
    public void userConfigSent();
	}
