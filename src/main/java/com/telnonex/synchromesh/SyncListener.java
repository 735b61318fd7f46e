/*
 * Callbacks through which a sync run hands back each processed record, the time range it covers
 * and firmware download progress.
 */
package com.telnonex.synchromesh;

import com.telnonex.data.EpochPeriod;
import com.telnonex.info.records.Record;

public interface SyncListener 
{
	public void kitchenSyncNotifyCooked(Record cookedRec, int recordId,	boolean isDone, Object syncListenerDataFromSynciHSM)
	throws SyncException;

	public void kitchenSyncNotifySyncTimeRange(EpochPeriod temporalPeriod, Object syncListenerDataFromSynciHSM)
	throws SyncException;
	
	/**
	 * Update the user-interface progress statistic.
	 */
	public void notifyFirmwareDownloadProgress( int percent);
}
