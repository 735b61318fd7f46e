/*
 * Receives a sync's records: a start call with a record id, a notice that records follow, each
 * record with a count and lateness flag, and download progress.
 */
package com.telnonex.synchromesh;

import com.telnonex.info.records.Record;

public interface RecordListener
    {
	public void startReqRecords(long recordId) throws SyncException;
    public void notifyRecord(Record record, int count, boolean recordReceivedButSkipDueToLateness) throws SyncException;
	public void hereComeRecords() throws SyncException;
    public void notifyFirmwareDownloadProgress(int percentComplete);
    }
