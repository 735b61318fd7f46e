/*
 * ModemManager runs a band sync or reset on a background SyncWorker thread and passes progress and
 * results to one ModemListener2. Callers must set the database name, may set location and day
 * range, then call syncWithBand, resetBand or resetBandWithGenerator; each starts a new worker
 * that takes the active channel from ChannelSelector, builds a Synchronizer and runs it. The
 * Synchronizer calls progressUpdated on the singleton, which maps each sync step to a percentage
 * and can stop the sync after the hello step. Blocking calls join the worker and return
 * bandThreadResults; non-blocking calls get the result through syncCompleted or bandResetCompleted
 * instead. The synchro field is shared between threads and guarded by the instance lock so
 * cancelSyncInProgress can reach a running sync.
 */
package com.telnonex.bandservice;

import android.util.Log;

import com.telnonex.band.BandStats;
import com.telnonex.data.EpochPeriod;
import com.telnonex.data.Generator;
import com.telnonex.data.GeoLocation;
import com.telnonex.logging.Logger2;
import com.telnonex.synchromesh.BandServices;
import com.telnonex.synchromesh.DeviceTransport;
import com.telnonex.synchromesh.ErrorCode;
import com.telnonex.synchromesh.Synchronizer;

/**
 * <p>This is a singleton class
 */
public class ModemManager
implements ModemListener, Synchronizer.ProgressListener
{
	private static final Logger2 log = Logger2.getLogger (ModemManager.class);
	/**
	 * Created lazily under the class lock in getSingleton, so concurrent first calls still get one
	 * instance.
	 */
	private static ModemManager singleton;  //Since this class is a singleton
	
	/**
	 * May be null; every notify and pass-through method checks for null before calling it.
	 */
	private ModemListener2 listener;
	/**
	 * Set by the worker and cleared in its finally block under the instance lock;
	 * cancelSyncInProgress reads it under the same lock.
	 */
	private Synchronizer synchro;
	/**
	 * The most recently started worker; the completion notifiers set it back to null, and the TERM
	 * step writes the sync range into it.
	 */
	private SyncWorker thread;
	/**
	 * Written by the worker thread and read by a blocking caller only after join, so it holds that
	 * run's final result.
	 */
	private ErrorCode bandThreadResults;
	private String databaseName;
	private int totalRecords;
	private boolean requestStopSync;
	private BandStats stats;
	/**
	 * Days of history to request; 30 unless changed, 0 turns the time filter off.
	 */
	private int syncDaysInPast = 30;
	private GeoLocation currentLocation;

	/**
	 * Location and stats are non-null from the start, so a sync can run without setCurrentLocation
	 * being called.
	 */
	private ModemManager ()
	{
		currentLocation = new GeoLocation ();
		stats = new BandStats ();
	}

	/**
	 * Of course, there only is one
	 * @return the modem manager
	 */
	public synchronized static ModemManager getSingleton ()
	{
		if (null == singleton)
		{
			singleton = new ModemManager ();
		}
		return singleton;
	}

	/**
	 * @param listener receives the sync callbacks
	 */
	public void setModemManagerListener (ModemListener2 listener)
	{
		this.listener = listener;
	}
	

	/**
	 * Must be set before syncing or resetting the band.
	 * 
	 * @param databaseName The name and path to where the recorded data will be recorded
	 */
	public void setDatabaseName (String databaseName)
	{
		this.databaseName = databaseName;
	}
	
	/**
	 * Number of days before the band's time from which records are synced; 0 disables the time filter.
	 */
	public void syncDaysInPast(int days)
	{
		syncDaysInPast = days;
	}

	/**
	 * @param currentLocation location the mobile device offers when making a sync request
	 * @throws NullPointerException if null is passed
	 */
	public void setCurrentLocation (GeoLocation currentLocation)
	{
		// Rejecting null keeps getCurrentLocation and the Synchronizer from ever seeing a null
		// location.
		if (null == currentLocation)
			throw new NullPointerException ();
		this.currentLocation = currentLocation;
	}
	
	/**
	 * 
	 * @return the current location that has been set
	 */
	public GeoLocation getCurrentLocation ()
	{
		return currentLocation;
	}
	
	/**
	 * The normal way to sync.
	 * @param userId current log in Id
	 * @param showVonVoff Boolean.TRUE to show the volume warning
	 * @param waitForCompletion wait for it OR return immediately
	 */
	public ErrorCode syncWithBand (int userId, Object showVonVoff,
								   boolean waitForCompletion)
	{
		ErrorCode err = ErrorCode.NOERR;

		// Without a database name no worker starts and no listener callback fires, even in
		// non-blocking mode.
		if (null == databaseName)
		{
			err = ErrorCode.FILE_NOT_FOUND;
		}
		else
		{
			stats.clear();

			// fire up a spanky new thread
			thread = new SyncWorker ();
			thread.whatToDo = SyncWorker.SYNC;
			thread.userId = userId;

			thread.platformType = BandServices.PlatformType.ON_OTHER_MOBILE;

			// Decides how the result is delivered: non-blocking runs report through the listener
			// from the worker, blocking runs only through the return value.
			thread.nonBlockingMode = !waitForCompletion;
			// Identity comparison: only the Boolean.TRUE instance itself (for example an autoboxed
			// true) enables the warning; null or any other object disables it.
			thread.showVolumeWarning = 
				(Boolean.TRUE == showVonVoff);
			thread.start ();

			// In non-blocking mode NOERR is returned at once and means only that the worker was
			// started.
			if (waitForCompletion)
			{
				try
				{
					thread.join ();
					err = bandThreadResults;
				}
				catch (InterruptedException e)
				{
					// Interrupting the caller does not stop the worker; it keeps running, and its
					// result is not returned here.
					err = ErrorCode.SYNC_THREAD_EXCEPTION;
					log.warn ("SYNC_THREAD_EXCEPTION from syncBand join: " + e);
					StackTraceElement[] stack = e.getStackTrace ();
					for (int i=0; i<stack.length; ++i)
						log.warn (stack[i].toString ());
				}

			}
		}
		return err;
	}

	public ErrorCode reprogramDeviceWithMxuPackage (byte[] mxuBinary)
	{
		//TODO Firmware update code for Android
		return ErrorCode.GENERAL_ERR;
	}

	/**
	 * Same pattern as syncWithBand with the RESET job, but without a user id or volume warning.
	 */
	public ErrorCode resetBand (boolean waitForCompletion)
	{
		ErrorCode err = ErrorCode.NOERR;

		if (null == databaseName)
		{
			err = ErrorCode.FILE_NOT_FOUND;
		}
		else
		{
			// fire up a baby blue thread
			thread = new SyncWorker ();
			thread.whatToDo = SyncWorker.RESET;

			thread.platformType =  BandServices.PlatformType.ON_OTHER_MOBILE;

			thread.nonBlockingMode = !waitForCompletion;

			thread.start ();

			if (waitForCompletion)
			{
				try
				{
					thread.join ();
					err = bandThreadResults;
				}
				catch (InterruptedException e)
				{
					err = ErrorCode.SYNC_THREAD_EXCEPTION;
					log.warn ("SYNC_THREAD_EXCEPTION from resetBand join: " + e);
				}
			}
		}
		return err;
	}
	
	public ErrorCode resetBandWithGenerator (Generator generator, boolean waitForCompletion)
	{
		ErrorCode err = ErrorCode.NOERR;

		// The generator is checked first, so a null generator gives PARAM_ERR even when the
		// database name is also missing.
		if (null == generator)
		{
			err = ErrorCode.PARAM_ERR;
		}
		else if (null == databaseName)
		{
			err = ErrorCode.FILE_NOT_FOUND;
		}
		else
		{
			// fire up a lovely lavender thread
			thread = new SyncWorker ();
			thread.whatToDo = SyncWorker.RESET;

			thread.platformType =  BandServices.PlatformType.ON_OTHER_MOBILE;

			thread.nonBlockingMode = !waitForCompletion;

			// The worker works on its own Generator built from the caller's; only in blocking mode
			// is the result copied back into the caller's object, so a non-blocking caller's
			// generator is left unchanged.
			thread.generator = new Generator (generator);  //deep copy

			thread.start ();

			if (waitForCompletion)
			{
				try
				{
					thread.join ();
					err = bandThreadResults;
				}
				catch (InterruptedException e)
				{
					err = ErrorCode.SYNC_THREAD_EXCEPTION;
					log.warn ("SYNC_THREAD_EXCEPTION from resetBand join: " + e);
				}
				generator.assign (thread.generator);  // copy back what the reset left in the worker's generator
			}
		}
		return err;
	}
	
	/**
	 * @return boolean always true
	 */
	public boolean cancelSyncInProgress ()
	{
		//ask synchro gently to stop at next convenient moment
		synchronized (this)
		{
			// synchro is null when no worker is inside a Synchronizer; cancel only asks it to
			// stop, so the worker still finishes and reports normally.
			if (null != synchro)
			{
				synchro.cancel ();
			}
		}
		return true;
	}

	private void notifyPercentComplete (float percent)
	{
		log.warn ("PERCENT: " + percent);
		if (null != listener)
		{
			listener.setModemTransferProgressBarValue (percent);
		}
	}

	private boolean notifyConnectedDeviceInfo (Synchronizer.SyncContext context)
	{
		boolean doIt = true;
		if (null != listener)
		{
			DeviceStatus sdevice= new DeviceStatus ();
			sdevice.inaugural = context.deviceInaugural;
			// Low battery is the bit selected by mask 0x10000 in the hello flags.
			sdevice.deviceHasLowBattery = (0 != (0x10000 & context.helloInfo.flags));
			sdevice.totalDevicesInDatabase = context.totalDevicesInDatabase;
			sdevice.serialNumber = new String (context.helloInfo.deviceSerialNumber);
			sdevice.firmwareVersionMajor = context.helloInfo.firmwareVersionMajor;
			sdevice.firmwareVersionMinor = context.helloInfo.firmwareVersionMinor;
			sdevice.firmwareVersionBuild = context.helloInfo.firmwareBuildNumber;
			sdevice.hardwareVersion = context.helloInfo.bandHardwareVersion;
			sdevice.batteryChargePercent = context.helloInfo.batteryChargePercent;
			sdevice.deviceTimeEpochSecs = context.helloInfo.deviceTimeEpochSecs;
			sdevice.offsetFromGmtSecs = context.helloInfo.offsetFromGmtSecs;
			listener.setConnectedDeviceInfo (sdevice);
			
			// The listener can set modemManagerShouldStopSync on the DeviceStatus it receives to
			// stop the sync; with no listener the sync always continues.
			doIt = ! sdevice.modemManagerShouldStopSync;
		}
		return doIt;
	}

	private void notifySyncComplete (ErrorCode error)
	{
		notifySyncComplete (error, null);
	}

	private void notifySyncComplete (ErrorCode error, EpochPeriod range)
	{
	    // range is null when the one-argument overload is used.
	    if( listener != null )
	       listener.syncCompleted (error, range);
		// Runs on the worker thread, so the thread field is cleared there after the listener
		// returns.
		thread = null;
	}

	private void notifyBandResetComplete (ErrorCode error)
	{
	    if( listener != null )
	    	listener.bandResetCompleted (error);
		thread = null;
	}

	@Override
	public void passAnimateModemTxLED ()
	{
	    if (null != listener)	listener.animateModemTxLED ();
	}
	@Override
	public void passAnimateModemRxLED ()
	{
	    if (null != listener) listener.animateModemRxLED ();
	}
	@Override
	public void audioSessionInterrupt (int state)
	{
 	    if (null != listener) listener.audioSessionInterrupt (state);
	}
	
	/**
	 * Maps the sync phases reported by the Synchronizer to progress values.
	 * @param context the sync status reported by the Synchronizer
	 * @return false to stop the sync
	 */
	@Override
	public boolean progressUpdated (Synchronizer.SyncContext context)
	{
		// Progress runs on a 0 to 100 scale: setup steps give 0 through 6, record pulling gives 6
		// plus 0.9 times the transfer percentage (50 gives 6 + 45 = 51), goodbye gives 98 and TERM
		// gives 100.
		switch (context.msg.getCode ())
		{
			case Synchronizer.SyncStep.INIT_CODE:
				notifyPercentComplete (0);
				// request band register 26 = 1
				context.bandRegisters = new int[] { 26, 1 };
				break;

			case Synchronizer.SyncStep.SENT_HELLO_CODE:
				boolean okToGo = notifyConnectedDeviceInfo (context);
				if (okToGo)
					notifyPercentComplete (1);
				// The only step that can return false; every other step falls through to return
				// true.
				return okToGo;  //false tells the sync to stop
				
			case Synchronizer.SyncStep.SENT_TIME_CODE:
				notifyPercentComplete (2);
				//A zero band time or zero syncDaysInPast disables the time filter.
				if( (context.helloInfo.deviceTimeEpochSecs != 0) &&
					(syncDaysInPast != 0) )
				{
					// Example: with syncDaysInPast 30 the start is band time minus 31 * 86400 =
					// 2,678,400 seconds, one day more than requested.
					context.recordStartTime =
						context.helloInfo.deviceTimeEpochSecs
								- (syncDaysInPast+1) * 86400;
				}
				else
				{
					context.filter.timeFilter = 0;
				}
				
				break;

			case Synchronizer.SyncStep.SENT_REGISTER_SET_CODE:
				notifyPercentComplete (3);
				break;

			case Synchronizer.SyncStep.SENT_FILTER_CODE:
				notifyPercentComplete (4);
				break;

			case Synchronizer.SyncStep.SENT_ALARMS_ALERTS_GOALS_CODE:
				notifyPercentComplete (5);
				break;

			case Synchronizer.SyncStep.CALIBRATED_CODE:
				notifyPercentComplete (6);
				break;

			case Synchronizer.SyncStep.PULLING_RECORDS_CODE:
				// Each PULLING_RECORDS callback counts as one record; the worker uses this count
				// for its rate figures.
				++stats.totalRecords;
				notifyPercentComplete ((6 + ((float)context.percentRecordXferDone * (float)0.9)));
				break;

			case Synchronizer.SyncStep.SENT_GOODBYE_CODE:
				notifyPercentComplete (98);
				break;
				
			case Synchronizer.SyncStep.TERM_CODE:
				// The range is stored on the worker so its finally block can pass it to
				// syncCompleted; thread may already be null.
				if (null != thread)
					thread.range = context.syncRange;
				notifyPercentComplete (100);
				break;

			default:
				;
		}
		return true;
	}

	/**
	 * One job per instance; the starting method sets its fields before start() and does not change
	 * them afterwards.
	 */
	private class SyncWorker extends Thread
	{
		public static final int SYNC = 0;
		public static final int RESET = 1;
		int userId;
		int whatToDo;
		EpochPeriod range;
		Generator generator;  //for calling resetBandWithGenerator ()
		BandServices.PlatformType platformType;
		boolean nonBlockingMode;
		boolean showVolumeWarning;

		@Override
		public void run ()
		{
			DeviceTransport channel;
			ChannelSelector chanSel;

			// Default result, so any path that never sets a result reports a thread failure.
			bandThreadResults = ErrorCode.SYNC_THREAD_EXCEPTION;
			chanSel = ChannelSelector.getChannelSelector ();
			// A null channel takes the else branch below and reports NO_BANDS_FOUND.
			channel = chanSel.getActiveChannel ();
			if (null != channel)
			{
				try
				{
					switch (whatToDo)
					{
						case SYNC:
							log.debug ("STARTING SYNC");

							// The volume warning applies only to the modem transport; other
							// channel types ignore the flag.
							if (channel.type () == DeviceTransport.TransportType.Modem)
							{
								((ModemChannel)channel).setShowVolumeWarning (showVolumeWarning);
							}
							
							long startSyncMillisecs = System.currentTimeMillis ();
							double startSyncSecs = startSyncMillisecs / 1000.0;
							stats.clear ();
							notifyPercentComplete (0);

								//normal sync
								synchro = new Synchronizer (channel, databaseName, platformType, currentLocation);
								if (null == synchro)
								{
									bandThreadResults = ErrorCode.NOMEM;
									return;  // the finally block still reports completion
								}
								else
								{
									//always passing in -1 to disable keeping different sync ranges separate
									bandThreadResults = synchro.go (userId, -1, ModemManager.getSingleton (), null);
								}
								long currentSyncMillisecs = System.currentTimeMillis ();
								double currentSyncSecs = currentSyncMillisecs / 1000.0;
								stats.deltaSecs = currentSyncSecs - startSyncSecs;
								// Double division: with zero records secPerRec becomes infinity
								// instead of throwing.
								stats.recPerSec = stats.totalRecords / stats.deltaSecs;
								stats.secPerRec = stats.deltaSecs / stats.totalRecords;
								BandStats s = stats;
								// The locally measured stats are kept in s and copied onto the
								// Synchronizer's stats; if the Synchronizer returns null, stats
								// stays null and bandStats returns null.
								stats = synchro.stats ();
								
								log.debug ("Stats: " + stats);
								log.debug ("oldStats: " + s);
								//keep the timing measured here in the stats reported by the synchronizer
								if ((null != stats) && (null != s))
								{
									stats.deltaSecs = s.deltaSecs;
									stats.totalRecords = s.totalRecords;
									stats.recPerSec = s.recPerSec;
									stats.secPerRec = s.secPerRec;
									log.info (stats.toString ());
								}
							// 100 is reported here only on success; the TERM step may already have
							// reported it through progressUpdated.
							if (ErrorCode.NOERR == bandThreadResults)
							{
								notifyPercentComplete (100);
							}

							log.debug ("SYNC DONE");
							break;

						case RESET:
							log.debug ("STARTING RESET");
							notifyPercentComplete (0);
							synchro = new Synchronizer (channel, databaseName, platformType, currentLocation);
							if (null == synchro)
								bandThreadResults = ErrorCode.NOMEM;
							else
							{
			 					if (null != generator)
									bandThreadResults = synchro.resetBand (generator);
								else
									bandThreadResults = synchro.resetBand ();
							}
							if (ErrorCode.NOERR == bandThreadResults)
							{
								notifyPercentComplete (100);
							}
							log.debug ("RESET DONE");
							break;

						default:
							bandThreadResults = ErrorCode.SYNC_THREAD_EXCEPTION;
							log.error ("Unknown whatToDo code: " + whatToDo);
					}
				}
				catch (Exception e)
				{
					// Logged with the Android logger; when the message text is longer than 3500
					// characters the stack frames are also logged one per line.
					Log.e ("QRS DEBUG", "SYNC_THREAD_EXCEPTION: EXCEPTION IN MODEM MANAGER WORKER THREAD: " + e, e);
					if (e.toString ().length () > 3500)
					{
						Log.e ("QRS DEBUG", "Stack trace in case it got chopped:");
						StackTraceElement[] stack = e.getStackTrace ();
						for (StackTraceElement elem : stack)
						{
							Log.e ("QRS DEBUG", "    " + elem);
						}
					}
					bandThreadResults = ErrorCode.SYNC_THREAD_EXCEPTION;
					// The channel is closed here only when an exception escapes; normal runs leave
					// it open.
					channel.close ();
				}
				finally
				{
					// synchro is cleared under the same lock as cancelSyncInProgress before the
					// result is reported, so a cancel cannot reach a finished Synchronizer.
					synchronized (ModemManager.this)
					{
						synchro = null;
					}
					
					// Listener callbacks happen only in non-blocking mode; blocking callers read
					// bandThreadResults after join.
					if (nonBlockingMode)
					{
						if (whatToDo == SYNC)
							notifySyncComplete (bandThreadResults, range);
						else
							notifyBandResetComplete (bandThreadResults);
					}
					log.debug ("Exiting worker thread");
				}
			}
			else
			{
				// With no channel the same cleanup and callbacks run as in the finally block
				// above.
				stats.clear ();
				bandThreadResults = ErrorCode.NO_BANDS_FOUND;
				synchronized (ModemManager.this)
				{
					synchro = null;
				}
				if (nonBlockingMode)
				{
					if (whatToDo == SYNC)
						notifySyncComplete (bandThreadResults, range);
					else
						notifyBandResetComplete (bandThreadResults);
				}
				log.debug ("Exiting worker thread");				
			}
		}
	}

	/**
	 * Returns whatever stats object is current; during a sync the worker may replace it, so read
	 * it after completion.
	 */
	BandStats bandStats()
	{
		return stats;
	}	
}
