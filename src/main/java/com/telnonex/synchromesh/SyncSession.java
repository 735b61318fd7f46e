/*
 * Holds per-run state: the inserter and progress callback given at construction, lastRecordSeen
 * and a result that starts as NOERR.
 */
package com.telnonex.synchromesh;

class SyncSession 
{	
	final DbInserter dbInserter;
	final Synchronizer.ProgressListener callback;
	long lastRecordSeen;
	ErrorCode result;

	SyncSession( 
			Synchronizer syncMachine,
			DbInserter dbi,
			Synchronizer.ProgressListener prog,
			byte[] privBuf
			)
	{
		dbInserter = dbi;
		result = ErrorCode.NOERR;
		callback = prog;
	}
}
