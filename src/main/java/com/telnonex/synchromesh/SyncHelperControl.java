/*
 * Callbacks a SyncHelper uses to report band notifications with optional arguments and to announce
 * it is dying.
 */
package com.telnonex.synchromesh;

import com.telnonex.band.DataFormat.BandNotification;

public interface SyncHelperControl
    {
	public void shNotifyEvent(SyncHelper gs, BandNotification nid, Object... objects);
	
	public void shDying(SyncHelper gs);
	}
