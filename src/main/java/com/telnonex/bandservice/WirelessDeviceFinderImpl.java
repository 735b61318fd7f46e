/*
 * Runs the scan, selection, connection and pairing of one new wireless band, as a singleton that
 * feeds events to a BandFsm state machine. Public calls and band or manager callbacks mostly post
 * events onto wdfQueue, which wraps a one-thread scheduled pool, and the state machine answers by
 * calling the fsm_ methods here. A scan keeps bands louder than an RSSI threshold and settles on
 * one target. Connecting, a button-press pairing request and the band's replies then move the
 * machine on until fsm_pair_ok saves a generator record and starts a PairingSession. Timeouts are
 * delayed events kept in delayedEvents, so each stage can cancel the timer of the stage before it,
 * and results reach the BandEventListener through the central executor.
 */
package com.telnonex.bandservice;

import android.util.Log;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.BandStats;
import com.telnonex.band.DataFormat;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.BluetoothState;
import com.telnonex.band.DataFormat.PairingError;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.WirelessDeviceFinder;
import com.telnonex.bandservice.BandFsm.Event;
import com.telnonex.store.adapter.PairingSession;
import com.telnonex.bandwireless.BandCapabilities;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandListener;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.bandwireless.WirelessBandManagerListener;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.ConnectionType;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.GeneratorCursor;
import com.telnonex.data.GeneratorSortOrder;
import com.telnonex.data.GeneratorStore;
import com.telnonex.data.GeneratorType;
import com.telnonex.data.Generator;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.ValidityFilter;
import com.telnonex.logging.CentralExecutor;
import com.telnonex.logging.Logger2;
import com.telnonex.m.a.settings.RegistrationMessage;
import com.telnonex.m.a.settings.Response2;
import com.telnonex.message.BandConfig;
import com.telnonex.message.DataPacket;
import com.telnonex.message.PairingRequest;
import com.telnonex.message.ShortData;
import com.telnonex.m.settings.ProductionInfo;
import com.telnonex.synchromesh.BandServices;
import com.telnonex.synchromesh.BandState;
import com.telnonex.synchromesh.ErrorCode;
import com.telnonex.synchromesh.SyncHelperManager;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class WirelessDeviceFinderImpl extends WirelessDeviceFinder implements
		WirelessBandListener, WirelessBandManagerListener
{
	private static final Logger2		log							= Logger2
																		.getLogger( WirelessDeviceFinderImpl.class );

	/**
	 * Advertised names that are never copied onto a generator's name in fsm_pair_ok. Because the
	 * list also holds the empty string and null, a band that advertises no name leaves the
	 * generator's name as it was.
	 */
	private static final ArrayList		advertisedNamesToIgnore		= new ArrayList();
	static
	{
		advertisedNamesToIgnore.add( "_BLANK_" );
		advertisedNamesToIgnore.add( "UP24" );
		advertisedNamesToIgnore.add( "UP" );
		advertisedNamesToIgnore.add( "UP CC" );
		advertisedNamesToIgnore.add( "UP_CC" );
		advertisedNamesToIgnore.add( "UP MOVE" );
		advertisedNamesToIgnore.add( "" );
		advertisedNamesToIgnore.add( null );
	}

	/**
	 * Seconds the band is asked to wait for a button press, and also the delay before the matching
	 * PAIR_TIMEOUT event, so both expire together.
	 */
	private static final int			PAIRING_TIMEOUT				= 16;
	/**
	 * Seconds between starting a connect attempt and the CONNECT_TIMEOUT event; fsm_start_pair
	 * flushes this timer once pairing begins.
	 */
	private static final int			PAIR_CONNECT_TIMEOUT		= 30;
	private static final int			DEFAULT_SHAKE_TIMEOUT		= 3;
	/**
	 * Length of the voting scan in seconds before SCAN_TIMEOUT ends it, unless a clear result ends
	 * it earlier in discoveredWirelessBands.
	 */
	private static final int			VOTING_SCAN_LENGTH_SECS		= 10;
	/**
	 * Bands must be strictly louder than this RSSI to be kept during a scan, so a band at exactly
	 * -80 is rejected.
	 */
	private static final double			DEFAULT_RSSI_VOTING_THRESHOLD	= -80.0;
	private double						rssiVotingThreshold			= DEFAULT_RSSI_VOTING_THRESHOLD;
	private int							shakeTimeout				= DEFAULT_SHAKE_TIMEOUT;

	/**
	 * BASE and SPREAD map sensitivity 1..10 onto a threshold: the threshold is BASE minus
	 * sensitivity times SPREAD divided by 10, using integer arithmetic.
	 */
	private static final int			BASE							= -55;
	private static final int			SPREAD							= 40;

	/**
	 * Receives every event posted through post and postAfter; it is given this finder when it is
	 * built.
	 */
	private BandFsm						stateMachine;
	private WirelessBandManager			wirelessBandManager;
	/**
	 * The single band chosen by fsm_scan_timeout. It stays set through connect and pairing until
	 * fsm_pair_ok, a BSL sign-on or fsm_disconnect_to_idle drops it.
	 */
	private WirelessBand				wbTarget;
	/**
	 * Filled by rebirth_existing during fsm_start_pair and read by fsm_pair_ok to choose between
	 * saving an existing record and building a new one.
	 */
	private Generator					targetGenerator;
	/**
	 * Set by receivedFrom when the band reports BSL mode and consumed by fsm_bsl_sign_on, which
	 * requires it to be nonzero.
	 */
	private int							targetPlatformId;
	/**
	 * Candidate bands gathered during the current scan; fsm_scan_timeout goes ahead only when
	 * exactly one remains.
	 */
	private ArrayList<WirelessBand>		wirelessDeviceList;
	/**
	 * True until the first result batch of a scan has been handled, which routes that batch
	 * through threshold voting even when it holds a single band.
	 */
	private boolean						firstScanResults;
	/**
	 * Futures of pending delayed events, guarded by locking the list itself because postAfter and
	 * the flush can run on different threads.
	 */
	private final ArrayList<Future>		delayedEvents;
	private BandEventListener			bandEventListener;
	private int alpinerxCounter = 0;

	private CentralExecutor				wdfQueue						= new CentralExecutor(
																				Executors.newScheduledThreadPool( 1 ) );

	private static WirelessDeviceFinderImpl	instance;

	/**
	 * Private so that instances come only from getWirelessDeviceFinderImpl. It registers with
	 * BandManager as state listener on wdfQueue; destroy undoes this.
	 */
	private WirelessDeviceFinderImpl( )
	{
		this.targetGenerator = new Generator();
		this.stateMachine = new BandFsm( this );
		BandManager.setStateListener( this, this.wdfQueue );
		this.delayedEvents = new ArrayList();
		this.wirelessDeviceList = new ArrayList();
		Logger2.setLogLevel(Logger2.LogLevel.LOG_LEVEL_VERBOSE);
	}
	
	public void setBandEventListener( BandEventListener bandEventListener )
	{
		this.bandEventListener = bandEventListener;
	}

	/**
	 * Converts BandManager's state into a BluetoothState through its numeric value.
	 */
	public BluetoothState getDeviceFinderState( )
	{
		return BluetoothState.fromValue( BandManager.getState().value() );
	}

	/**
	 * Creates the instance on first use. Since destroy sets instance to null, the next call after
	 * destroy builds a fresh finder.
	 */
	public static WirelessDeviceFinder getWirelessDeviceFinderImpl( )
	{
		if( instance == null )
		{
			instance = new WirelessDeviceFinderImpl();
		}
		return instance;
	}

	public WirelessBand returnWirelessBand( )
	{
		return this.wbTarget;
	}

	/**
	 * Refuses to scan when the number of wireless devices already known to SyncHelperManager has
	 * reached the capability limit. For example, with a limit of 1 and one band paired, only
	 * ABDF_MAX_BANDS_PAIRED is sent.
	 */
	public void startDiscoveryAndPairOfNewDevice( )
	{
		Logger2.setLogLevel(Logger2.LogLevel.LOG_LEVEL_VERBOSE);
		BandCapabilities caps = BandManager.getCapabilities();
		if( SyncHelperManager.get().wirelessDeviceCount() >= caps
			.getMaxSupportedBands() )
		{
			notify( BandNotification.ABDF_MAX_BANDS_PAIRED, null );

		}
		else
		{
			post( Event.START_SCAN );
		}
	}
	
	/**
	 * Pending timers are cancelled first, while wdfQueue still exists. The executor is then
	 * stopped and every reference dropped, so no queued event can reach the discarded state
	 * machine.
	 */
	public void destroy( )
	{
		fsm_flush_delayed_events();
		BandManager.setStateListener( null, null );
		wirelessDeviceList.clear();
		delayedEvents.clear();
		bandEventListener = null;
		wirelessBandManager = null;
		wirelessDeviceList = null;
		wbTarget = null;
		targetGenerator = null;
		stateMachine = null;
		wdfQueue.shutdownNow();
		wdfQueue = null;
		instance = null;
	}

	/**
	 * Values outside 1..10 are ignored. Example: sensitivity 5 gives -55 - (5*40/10) = -75;
	 * sensitivity 1 gives -59 and 10 gives -95, so higher sensitivity accepts weaker signals.
	 */
	public void setSensitivity( int sensitivity )
	{
		log.info( "setSensitivity( " + sensitivity + " )" );
		if( 1 <= sensitivity && sensitivity <= 10 )
		{
			this.setRSSIVotingThreshold( BASE - (sensitivity * SPREAD / 10) );
		}
	}

	/**
	 * Inverts the setSensitivity formula on the value from getRSSIVotingThreshold and clamps the
	 * result to 1..10. Example: a threshold of -75 gives (-55 + 75) * 10 / 40 = 5.
	 */
	public int getSensitivity( )
	{
		double thresh = getRSSIVotingThreshold();
		int ret = Math.max( 1, Math.min( (int) ((BASE - (float) thresh)
			* (float) 10 / (float) SPREAD), 10 ) );
		log.info( "rssi %f returns sensitivity %d", thresh, ret );
		return ret;
	}

	@Override
	public double getRSSIVotingThreshold( )
	{
		return -1;
	}

	/**
	 * Stores the threshold that discoveredWirelessBands compares each band's RSSI against.
	 */
	@Override
	public void setRSSIVotingThreshold( double votingThreshold )
	{
		this.rssiVotingThreshold = votingThreshold;
	}

	@Override
	public int getShakeTimeout( )
	{
		return -1;
	}

	@Override
	public void setShakeTimeout( int timeout )
	{
	}

	/**
	 * Any state other than UNSUPPORTED counts as BLE support, including states that are not yet
	 * READY.
	 */
	public boolean deviceSupportsBle( )
	{
		return BluetoothState.fromValue( BandManager.getState().value() ) != BluetoothState.UNSUPPORTED;
	}

	/**
	 * Only posts CANCEL; which fsm_ cancel method runs depends on the state machine's current
	 * state.
	 */
	public void cancel( )
	{
		post( Event.CANCEL );
	}

	/**
	 * Forwards each manager state change to the listener, with the new BluetoothState as first
	 * parameter, and to SyncHelperManager.
	 */
	public void wirelessManagerDidUpdateState(
			WirelessBandManager wirelessBandManager )
	{
		notify( BandNotification.ABDF_STATE_CHANGE, null,
				BluetoothState
					.fromValue( wirelessBandManager.getState().value() ), null );
		SyncHelperManager.get().wirelessManagerDidUpdateState(
				BluetoothState.fromValue( wirelessBandManager.getState()
					.value() ) );
	}

	/**
	 * Scan callback, which runs voting on the first batch and on any batch with more than one
	 * band. A later batch that holds exactly one band ends the scan with that band and skips the
	 * threshold check.
	 */
	public void discoveredWirelessBands( ArrayList<WirelessBand> wirelessBands )
	{
		int numInRange = wirelessBands != null ? wirelessBands.size() : 0;

		if( numInRange == 0 )
		{
			return;
		}

		// Each band above the threshold is added once; a band at or below it is removed, so a band
		// that fades during the scan drops out of the candidates.
		if( firstScanResults == true || numInRange != 1 )
		{
			firstScanResults = false;
			for( WirelessBand wb : wirelessBands )
			{
				log.info( "Finder: looking at band %s @ %f", wb.getUUID(),
						wb.getRSSI() );
				if( wb.getRSSI() > rssiVotingThreshold )
				{
					if( !wirelessDeviceList.contains( wb ) )
					{
						log.info( "Pairing scan adds %s @ %f", wb.getUUID(),
								wb.getRSSI() );
						wirelessDeviceList.add( wb );
					}
					else
					{
						log.info( "Already have " + wb.getUUID() + ", skipped" );
					}
				}
				else
				{
					log.info( "Rejecting %s @ %f", wb.getUUID(), wb.getRSSI() );
					wirelessDeviceList.remove( wb );
				}
			}

			// Short circuit
			if( wirelessDeviceList.size() > 1 )
			{
				WirelessBand top = null;
				WirelessBand second = null;
				// Find the two loudest bands
				for( WirelessBand wb : wirelessDeviceList )
				{
					if( top == null )
					{
						top = wb;
					}
					else if( wb.getRSSI() > top.getRSSI() )
					{
						second = top;
						top = wb;
					}
					else if( second == null )
					{
						second = wb;
					}
					else if( wb.getRSSI() > second.getRSSI() )
					{
						second = wb;
					}
				}

				// Select the loudest if it's more than 10 dB louder than second
				if( (top.getRSSI() - second.getRSSI()) > 10.0 )
				{
					log.info( "Short circuit with one clear winner!" );
					wirelessDeviceList.clear();
					wirelessDeviceList.add( top );
					// The pending SCAN_TIMEOUT must be cancelled, otherwise it would later run
					// fsm_scan_timeout a second time on a manager already released.
					fsm_flush_delayed_events(); // Cancel delayed timeout
					fsm_scan_timeout();
				}
				else
				{
					log.info( "Short circuit!" );
					fsm_flush_delayed_events(); // Cancel delayed timeout
					post( Event.TOO_MANY );
					wirelessBandManager.stopScanningForWirelessBands();
					releaseWbm();
					SyncHelperManager.get().pairingScanEnd();
				}
			}
		}
		else
		{
			// A later scan result with a single band ends the scan with that band
			log.info( "Short circuit with just one band showing up" );
			wirelessDeviceList.clear();
			wirelessDeviceList.add( wirelessBands.get( 0 ) );
			fsm_flush_delayed_events();
			fsm_scan_timeout();
		}
	}

	public void retrievedWirelessBands( ArrayList<WirelessBand> wirelessBands )
	{
	}

	/**
	 * Connection outcomes become state machine events on wdfQueue; a failed connect and a
	 * disconnect both become DISCONNECTED.
	 */
	public void connected( WirelessBand wb )
	{
		log.info( "Queue connect" );
		post( Event.CONNECTED );
	}

	public void connectingFailed( WirelessBand wb )
	{
		log.info( "Queue failed to connect" );
		post( Event.DISCONNECTED );
	}

	/**
	 * Runs the registration exchange on its own thread, not on wdfQueue. After a 100 ms pause it
	 * writes a RegistrationMessage built from the band's response over a fresh channel, passing 5
	 * as the write's last argument, and counts only NOERR as success.
	 */
	public void authenticationResponse( final WirelessBand wb,
			final DataPacket authResponse )
	{
		Thread auth = new Thread() {
			public void run( )
			{
				try
				{
					sleep( 100 );
				}
				catch( InterruptedException e )
				{
				}
				WirelessBandChannel chan = new WirelessBandChannel( wb );
				chan.setStats( new BandStats() );
				Response2 resp[] = new Response2[1];
				final boolean regOk = (chan.write(
						new RegistrationMessage( authResponse ), resp,
						5) == com.telnonex.common.ErrorCode.NOERR);
				log.debug(
						"Authenticated %s with Band:[%s]",
						regOk ? "SUCCESS" : "FAIL ("
								+ regOk + ")", wb.getUUID() );
				authenticated( wb, regOk );
			}
		};
		auth.start();
	}

	/**
	 * Reports DISCONNECTED whether or not the disconnect carried an error flag.
	 */
	public void disconnected( WirelessBand wb, boolean error )
	{
		log.info( "Queue disconnect" );
		post( Event.DISCONNECTED );
	}

	/**
	 * Only two packet ids are acted on; any other id is logged and ignored.
	 */
	public void receivedFrom( WirelessBand wb, DataPacket cmdStat )
	{
		if( cmdStat == null )
		{
			log.error( "receivedFrom got a null CommandStatus" );
			return;
		}
		log.info( "receivedFromWirelessBand: " + cmdStat );
		Log.d("ABWirelessDevice", "receivedFromWirelessBand, band.modelId: "+wb.modelId);
		Log.d("ABWirelessDevice", "receivedFromWirelessBand, cmdStat: "+cmdStat);

		// Band configuration report
		if( 8210 == cmdStat.id )
		{
			BandState state = new BandState( (BandConfig) cmdStat.data );
			log.info( "Got band config: " + state.toString() );
			if( state.inBSL() )
			{
				log.info( "Target pair device is in BSL mode. Oh noes!" );
				targetPlatformId = state.hwPlatformId();
				post( Event.BSL_SIGN_ON );
			}
		}
		else if( 8196 == cmdStat.id )
		{
			ErrorCode err = ErrorCode
				.getErrorFromCode( ((ShortData) cmdStat.data).shortValue );
			if( err == ErrorCode.NOERR )
			{
				log.info( "See band button press" );
				post( Event.BAND_PAIR_ACTION );
			}
			else
			{
				log.info( "Band says pair failed (" + err
					+ "). Post PAIR_TIMEOUT to end things." );
				fsm_flush_delayed_events();
				post( Event.PAIR_TIMEOUT );
			}
		}
	}

	/**
	 * Called from the authentication thread. Success posts AUTH_OK; failure cancels the connect
	 * timer and reuses CONNECT_TIMEOUT to tear the connection down.
	 */
	private void authenticated( WirelessBand wb, boolean authOk )
	{
		log.info( "See authenticated: " + authOk );
		if( authOk == true )
		{
			post( Event.AUTH_OK );
		}
		else
		{
			log.error( "Authentication FAILED" );
			fsm_flush_delayed_events();
			post( Event.CONNECT_TIMEOUT );
		}
	}

	/**
	 * Looks for an earlier BLE generator record with the same serial number and reuses it for the
	 * new BLE address. It returns true only when a record with a defined type matches and the
	 * band's filesystem register (register 19) equals the stored uuidFs. rebirthed[0] is set only
	 * when the stored record is valid; an invalid record is copied into target through
	 * rebirthBleFrom instead.
	 */
	private boolean rebirth_existing( String bleUUID, BandServices hp,
			Generator target, boolean[] rebirthed )
	{

		log.info( "Run rebirther" );
		boolean success;

		rebirthed[0] = false;
		// target is cleared up front, so every failure path leaves it empty for fsm_pair_ok to
		// detect.
		target.clear();
		success = true;

		// Ask for serial number
		String serial = hp.getDeviceSerialNumber( new BandServices.Timeout(
				new int[] { 45 } ) );

		if( serial.length() != 0 )
		{
			// Serial number OK, search for a generator that matches in DB
			GeneratorStore gs = DatabaseImpl.getSingleton().astore().genStore();

			ArrayList<ConnectionType> list = new ArrayList<ConnectionType>( 1 );
			list.add( ConnectionType.BLE );
			// Queries BLE generators by serial, ordered by creation time and limited to one row;
			// the cursor is closed before the result is used.
			GeneratorCursor cursor = gs.getGenerators( null, list, 0, serial,
					ValidityFilter.ALL, GeneratorSortOrder.CREATE_TIME, true,
					1 );

			Generator gen = cursor.first();
			cursor.close();
			if( (gen != null) && generatorOk( gen ) )
			{
				int fsRegister[] = new int[1];

				// There is a matching generator, get the filesystem register and compare
				if( hp.getControlRegister( (byte) 19, fsRegister, new BandServices.Timeout(
					new int[] { 2 } ) ) == ErrorCode.NOERR
					&& fsRegister[0] != 0 )
				{
					// A different filesystem UUID means the band was reset since the record was
					// made, so the old record is not reused.
					if( gen.uuidFs() != fsRegister[0] ) // filesystem UUID mismatch
					{
						log.info( "Filesystem UUID mismatch. Band " + serial
							+ " was reset" );
						success = false;
					}
					else if( gen.invalid() == false )
					{
						gen.setBleMacAddress( bleUUID );
						rebirthed[0] = true;
						target.assign( gen );

						log
							.info(
									"Rebirthed VALID generator %d - %s -'%s' with new BLE mac %s",
									gen.dbid(), gen.serial(), gen.name(), gen
										.bleMacAddress() );
					}
					else
					{
						// Make a new generator from the invalid old one
						target.rebirthBleFrom( gen, bleUUID );

						log
							.info(
									"Used INVALID old generator %d - %s - '%s' to make new generator. Record id %d BLE UUID: %s Priority %d",
									gen.dbid(), gen.serial(), gen.name(), target
										.lastRecordId(),
									target.bleMacAddress(), target.priority() );
					}
				}
				else
				{
					log.error( "I/O Error getting FS UUID from band " + serial );
					success = false;
				}
			}
			else
			{
				log.info( "No existing generator with serial " + serial );
				success = false;
			}
		}
		else
		{
			log.info( "Could not get serial number of connected band" );
			success = false;
		}

		if( success == false )
		{
			log.info( "No rebirth occured" );
		}
		return success;
	}

	/**
	 * Walks the list backwards so that removing by index does not skip the next entry. Finished or
	 * cancelled futures are removed; pending ones are cancelled without interrupting a block
	 * already running and are removed on a later flush.
	 */
	void fsm_flush_delayed_events( )
	{
		log.info( "Flush" );
		synchronized( delayedEvents )
		{
			for( int i = delayedEvents.size() - 1; i >= 0; i-- )
			{
				Future f = delayedEvents.get( i );

				if( f.isDone() || f.isCancelled() )
				{
					delayedEvents.remove( i );
				}
				else
				{
					// Don't kill the block in progress
					f.cancel( false );
				}
			}
		}
	}

	void fsm_no_bands( )
	{
		notifyPF( PairingError.NO_BANDS_FOUND );
	}

	void fsm_too_many( )
	{
		notifyPF( PairingError.TOO_MANY_BANDS_FOUND );

	}

	/**
	 * Stops scanning and returns the manager before reporting ABDF_CANCELED, the same teardown
	 * order used when a scan ends normally.
	 */
	void fsm_cancel_scan( )
	{
		wirelessBandManager.stopScanningForWirelessBands();
		releaseWbm();
		SyncHelperManager.get().pairingScanEnd();
		log.info( "Scan cancelled" );
		notify( DataFormat.BandNotification.ABDF_CANCELED, null, null, null );
	}

	/**
	 * When Bluetooth is not READY, the failure is reported as UNSUPPORTED_DEVICE or NOCOMM and
	 * CANCEL is posted, so the machine leaves the scanning state without scanning.
	 */
	void fsm_start_scan( )
	{
		BluetoothState blueState = BluetoothState
			.fromValue( BandManager.getState().value() );
		if( blueState != BluetoothState.READY )
		{
			log.error( "WBM NOT READY! State=" + BandManager.getState() );
			notifyPFError( blueState == BluetoothState.UNSUPPORTED ? ResultCode.UNSUPPORTED_DEVICE
					: ResultCode.NOCOMM );
			post( Event.CANCEL );
			return;
		}

		log.info( "Start scan for new wireless band" );
		// The manager must be acquired before scanForWirelessBands, since acquireWbm is what sets
		// wirelessBandManager. firstScanResults is reset before results can arrive.
		wirelessDeviceList.clear();
		SyncHelperManager.get().pairingScanStart();
		acquireWbm();
		firstScanResults = true;
		wirelessBandManager.scanForWirelessBands();
		postAfter( VOTING_SCAN_LENGTH_SECS, Event.SCAN_TIMEOUT );
	}

	/**
	 * Runs from the delayed SCAN_TIMEOUT or directly from discoveredWirelessBands. It ends the
	 * scan and posts NO_BANDS, TOO_MANY or, for a single candidate, an outcome for that band.
	 */
	void fsm_scan_timeout( )
	{
		log.info( "Scan complete" );
		wirelessBandManager.stopScanningForWirelessBands();
		releaseWbm();
		SyncHelperManager.get().pairingScanEnd();

		if( wirelessDeviceList.size() == 0 )
		{
			log.info( "No bands found" );
			post( Event.NO_BANDS );
		}
		else if( wirelessDeviceList.size() != 1 )
		{
			log.info( "Too many this time around" );
			post( Event.TOO_MANY );
		}
		else
		{
			// The lone candidate is reserved and becomes wbTarget. The band gets this finder as
			// listener and wdfQueue as executor for its callbacks.
			WirelessBand wb = wirelessDeviceList.get( 0 );
			wb.reserve();
			String btUUID = wb.getUUID();
			log.info( "Pair target: '%s' (advertised: '%s')", btUUID,
					wb.getName() );
			Log.d("ABWirelessDevice", "fsm_scan_timeout, Pair target: " + btUUID
					+ " advertised: " + wb.getName() );

			wbTarget = wb;
			wbTarget.setBandListener( this );
			wbTarget.setUserExecutor( wdfQueue );

			log.info( "Target WB delegate set to WDF" );
			Log.d("ABWirelessDevice", "fsm_scan_timeout, Target WB delegate set to WDF" );
			log.info( "Pair target: " + wbTarget.brandId + " "
					+ wbTarget.modelId );
			Log.d("ABWirelessDevice", "fsm_scan_timeout, Pair target: " + wbTarget.brandId
					+ " " + wbTarget.modelId );

			if ("newFc".equals(("alpinerX"))) {
				if (alpinerxCounter == 0) {

					Log.d("OTAproblem", "counter: " + alpinerxCounter);

					Log.d("OTAproblem", "wb.getName().toString(): " + wb.getName().toString());

					if(wb.getName().toString().equals(("AlpinerX")) || wb.getName().toString().equals(("V34"))) {
						this.post(
								Event.WB_FOUND);
					} else {
						wirelessDeviceList.clear();
						this.post(
								Event.NO_BANDS);
					}

					alpinerxCounter = alpinerxCounter + 1;
				} else {

					Log.d("OTAproblem", "counter: " + alpinerxCounter);

					Log.d("OTAproblem", "wb.getName().toString(): " + wb.getName().toString());

					if(wb.getName().toString().equals(("MMT_BSL")) || wb.getName().toString().equals("V34") || wb.getName().toString().equals(("AlpinerX"))) {
						this.post(
								Event.WB_FOUND);
					}
					alpinerxCounter = 0;
				}
			} else if ("newFc".equals(("hybrid"))) {
				if (wb.getName().toString().equals(("Hybrid")) || wb.getName().toString().equals(("Hybride1"))) {
					this.post(
							Event.WB_FOUND);
				} else {
					wirelessDeviceList.clear();
					this.post(
							Event.NO_BANDS);
				}
			} else {
				this.post(
						Event.WB_FOUND);
			}
		}
	}

	/**
	 * Brand and model are passed to the listener only when both are known, meaning neither is -1;
	 * otherwise both parameters are null. The connect timer is scheduled before connect is called.
	 */
	void fsm_start_pair_connect( )
	{
		if( wbTarget == null )
		{
			log.warn( "wireless band is null in start_pair_connect" );
		}
		boolean valid = (wbTarget != null) && (wbTarget.brandId != -1)
			&& (wbTarget.modelId != -1);
		Integer param1 = valid ? new Integer( wbTarget.brandId ) : null;
		Integer param2 = valid ? new Integer( wbTarget.modelId ) : null;

		log.info( "Pair START CONNECT" );
		fsm_flush_delayed_events();

		notify( BandNotification.ABDF_CONNECTING, null, param1, param2 );
		postAfter( PAIR_CONNECT_TIMEOUT, Event.CONNECT_TIMEOUT );
		wbTarget.connect();
	}

	/**
	 * Same steps as fsm_start_pair_connect, used for a further connect attempt on the same target.
	 */
	void fsm_start_pair_connect_retry( )
	{
		if( wbTarget == null )
		{
			log.warn( "wireless band is null in start_pair_connect_retry" );
		}
		boolean valid = (wbTarget != null) && (wbTarget.brandId != -1)
			&& (wbTarget.modelId != -1);
		Integer param1 = valid ? new Integer( wbTarget.brandId ) : null;
		Integer param2 = valid ? new Integer( wbTarget.modelId ) : null;

		fsm_flush_delayed_events();
		log.info( "Pair RE-START CONNECT" );
		notify( BandNotification.ABDF_CONNECTING, null, param1, param2 );
		postAfter( PAIR_CONNECT_TIMEOUT, Event.CONNECT_TIMEOUT );
		wbTarget.connect();
	}

	/**
	 * Timer not flushed here: it is the one that just fired.
	 */
	void fsm_connect_timeout( )
	{
		if( wbTarget == null )
		{
			log.warn( "wireless band is null in connect_timeout" );
		}
		log.info( "Pair CONNECT TIMEOUT" );
		wbTarget.disconnect();
		notifyPF( PairingError.CONNECT_TIMEOUT );
	}

	void fsm_cancel_connect( )
	{
		if( wbTarget == null )
		{
			log.warn( "wireless band is null in cancel_connect" );
		}
		log.info( "Pair CONNECT CANCEL" );
		fsm_flush_delayed_events();
		wbTarget.disconnect();
		notify( BandNotification.ABDF_CANCELED, null, null, null );
	}

	/**
	 * Cancels the connect timer, reads production info with a 45 timeout, then opens band
	 * services, reuses any earlier record through rebirth_existing and writes a button-press
	 * pairing request.
	 */
	void fsm_start_pair( )
	{
		if( wbTarget == null )
		{
			log.warn( "wireless band is null in start_pair" );
		}
		fsm_flush_delayed_events();

		WirelessBandChannel conn = new WirelessBandChannel( wbTarget );
		conn.setStats( new BandStats() );

		BandServices hp = new BandServices( conn,
				BandServices.PlatformType.ON_IPHONE );
		ProductionInfo prod = hp.getProd( new BandServices.Timeout(
				new int[] { 45 } ) );

		if ("newFc".equals("newFc")) {
			// Pairing goes ahead only when the production info's brandId is 0; otherwise
			// PAIR_TIMEOUT ends it.
			if (prod.brandId() == 0) {
				if( hp.open() != ErrorCode.NOERR )
				{
					this.post(
							Event.PAIR_TIMEOUT);
				}
				else
				{

					boolean[] rebirthed = new boolean[1];
					rebirth_existing( wbTarget.getUUID(), hp, targetGenerator,
							rebirthed );

					// Command 4100 carries a BUTTON_PRESS PairingRequest with the band-side
					// timeout set to PAIRING_TIMEOUT and param 1.
					DataPacket cmd = new DataPacket();
					cmd.id = 4100;
					PairingRequest req = new PairingRequest(
							PairingRequest.PairingType.BUTTON_PRESS );
					req.timeoutS = PAIRING_TIMEOUT;
					req.param = 1;
					cmd.data = req;

					Integer param1;
					Integer param2;
					final boolean valid = (wbTarget != null)
						&& (wbTarget.brandId != -1) && (wbTarget.modelId != -1);

					if( valid )
					{
						param1 = new Integer( wbTarget.brandId );
					}
					else
					{
						param1 = null;
					}
					if( valid )
					{
						param2 = new Integer( wbTarget.modelId );
					}
					else
					{
						param2 = null;
					}

					ErrorCode err = hp.writeCommandReg( cmd,
							hp.howTo( 5 ) );

					// A failed write ends pairing at once. On success the local timer is armed to
					// match the band's own timeout, and the band's answer comes back through
					// receivedFrom.
					if( err != ErrorCode.NOERR )
					{
						log
							.error( "Error writing command reg to start pairing. Post timeout. "
								+ err );
						Log.d("ABWirelessDevice", "fsm_start_pair, Error writing command reg to start pairing. Post timeout. "
							+ err );

						this.post(
								Event.PAIR_TIMEOUT);
					}
					else
					{
						postAfter( PAIRING_TIMEOUT, Event.PAIR_TIMEOUT );

						Log.d("ABWirelessDevice", "fsm_start_pair, wbTarget.brandId: "+
								wbTarget.brandId+" wbTarget.modelId: "+
								wbTarget.modelId);
						Log.d("ABWirelessDevice", "fsm_start_pair, param1: "+
								param1+" param2: "+
								param2);

						notify( BandNotification.ABDF_PAIRING_START, null,
								param1, param2 );
					}
					// Services are closed on both the success and failure paths of the write.
					hp.close();
				}
			} else {
				this.post(
						Event.PAIR_TIMEOUT);
			}
		} else {
			if( hp.open() != ErrorCode.NOERR )
			{
				this.post(
						Event.PAIR_TIMEOUT);
			}
			else
			{

				boolean[] rebirthed = new boolean[1];
				rebirth_existing( wbTarget.getUUID(), hp, targetGenerator,
						rebirthed );

				DataPacket cmd = new DataPacket();
				cmd.id = 4100;
				PairingRequest req = new PairingRequest(
						PairingRequest.PairingType.BUTTON_PRESS );
				req.timeoutS = PAIRING_TIMEOUT;
				req.param = 1;
				cmd.data = req;

				Integer param1;
				Integer param2;
				final boolean valid = (wbTarget != null)
						&& (wbTarget.brandId != -1) && (wbTarget.modelId != -1);

				if( valid )
				{
					param1 = new Integer( wbTarget.brandId );
				}
				else
				{
					param1 = null;
				}
				if( valid )
				{
					param2 = new Integer( wbTarget.modelId );
				}
				else
				{
					param2 = null;
				}

				ErrorCode err = hp.writeCommandReg( cmd,
						hp.howTo( 5 ) );

				if( err != ErrorCode.NOERR )
				{
					log
							.error( "Error writing command reg to start pairing. Post timeout. "
									+ err );
					Log.d("ABWirelessDevice", "fsm_start_pair, Error writing command reg to start pairing. Post timeout. "
							+ err );

					this.post(
							Event.PAIR_TIMEOUT);
				}
				else
				{
					postAfter( PAIRING_TIMEOUT, Event.PAIR_TIMEOUT );

					Log.d("ABWirelessDevice", "fsm_start_pair, wbTarget.brandId: "+
							wbTarget.brandId+" wbTarget.modelId: "+
							wbTarget.modelId);
					Log.d("ABWirelessDevice", "fsm_start_pair, param1: "+
							param1+" param2: "+
							param2);
					notify( BandNotification.ABDF_PAIRING_START, null,
							param1, param2 );
				}
				hp.close();
			}
		}
	}

	/**
	 * Saves the paired band as a generator and starts a PairingSession. An existing record found
	 * by rebirth_existing is saved as it is; otherwise a new record is built from a hello exchange
	 * and the filesystem register. Any failure along the way leaves session null and is reported
	 * as DB_ERROR.
	 */
	void fsm_pair_ok( )
	{
		if( wbTarget == null )
		{
			log.warn( "wireless band is null in pair_ok" );
		}
		log.info( "Pair OK" );
		fsm_flush_delayed_events();

		DatabaseImpl di = DatabaseImpl.getSingleton();
		ActivityStore2 store = di.astore();

		PairingSession session = null;
		boolean sync = false;
        // A defined targetGenerator means rebirth_existing matched an earlier record, so no hello
        // exchange is needed and sync stays false.
        if( generatorOk( targetGenerator ) )
		{
            String deviceName = wbTarget.getName();
            if( !WirelessDeviceFinderImpl.advertisedNamesToIgnore.contains( deviceName ) )
            {
                targetGenerator.setName( deviceName );
            }

			// Device is already paired
			DataAccessManager dataAccessManager = new DataAccessManager( store );
			if( dataAccessManager.saveMaybeNewBLEGenerator(
					targetGenerator ) == true )
			{
				session = PairingSession.createWithGenerator( targetGenerator,
						wbTarget );
			}
		}
		else
		{
			WirelessBandChannel conn = new WirelessBandChannel( wbTarget );
			conn.setStats( new BandStats() );

			BandServices svc = new BandServices( conn, BandServices.PlatformType.ON_IPHONE );
			if( svc.open() == ErrorCode.NOERR )
			{
				BandServices.HelloInfo info = new BandServices.HelloInfo();
				ErrorCode res = svc.hello( info, false );

				// sync is set as soon as hello succeeds, which selects the blocking notification
				// below even if saving later fails.
				if( res == ErrorCode.NOERR )
				{
					sync = true;
					if( (wbTarget == null) || (wbTarget.getUUID().length() == 0) )
					{
						log
							.warn( "Don't have a valid generator. Target is null or UUID is empty" );
					}
					Generator newDevice = Generator.factory(
							info.bandHardwareVersion, info.deviceSerialNumber,
							info.deviceProtocolVersion,
							info.firmwareVersionStr(), new GeoLocation(),
							wbTarget.getUUID(), info.pduBits );
					// A generator that fails its own check after a successful hello is treated as
					// an impossible state and stops pairing with an AssertionError.
					if( newDevice.ok() == false )
					{
						throw new AssertionError(
								"Pair OK but Generator not OK" );
					}
					else
					{
						int[] fsRegister = new int[1];
						if( svc.getControlRegister(
								(byte) 19,
								fsRegister, new BandServices.Timeout(
										new int[] { 5 } ) ) == ErrorCode.NOERR )
						{
							newDevice.setUuidFs( fsRegister[0] );
							String deviceName = wbTarget.getName();
							if( !WirelessDeviceFinderImpl.advertisedNamesToIgnore.contains( deviceName ) )
							{
								newDevice.setName( deviceName );
							}

							// Known brand and model ids from the advertisement replace those
							// fields in the production info; year, month, day, hardware revision
							// and test info are kept.
							if( (wbTarget.brandId != -1)
									&& (wbTarget.modelId != -1) )
							{
								ProductionInfo prod = newDevice
										.productionInfo();
								prod.assign( prod.year(), prod.month(),
										prod.day(), prod.hardwareRevision(),
										wbTarget.brandId, prod.testInfo(),
										wbTarget.modelId );
								newDevice.setProductionInfo( prod );
							}
							DataAccessManager dataAccessManager = new DataAccessManager( store );
							if( dataAccessManager.saveMaybeNewBLEGenerator(
									newDevice ) == true )
							{
								session = PairingSession
									.createWithGenerator(
											newDevice,
											wbTarget );
							}
						}
					}
				}
				svc.close();
			}
		}

		// End pair
		if( session == null )
		{
			notifyPFError( ResultCode.DB_ERROR );
		}
		else if( sync == true )
		{
			notifySync( BandNotification.ABDF_PAIRING_SUCCESSFUL, session,
					true, null );
			session.begin();
		}
		else
		{
			notify( BandNotification.ABDF_PAIRING_SUCCESSFUL, session, null,
					null );
			if( session != null )
			{
				session.begin();
			}
		}
		// Pairing state is reset on every path, so a following scan starts with no target and an
		// empty generator.
		targetGenerator.clear();
		targetPlatformId = 0;
		wbTarget = null;
	}

	/**
	 * Reports the timeout before disconnecting. wbTarget is checked for null because this can be
	 * reached after the target was dropped.
	 */
	void fsm_pair_timeout( )
	{
		if( wbTarget == null )
		{
			log.warn( "wireless band is null in pair_timeout" );
		}
		log.info( "Pair TIMEOUT" );
		notifyPF( PairingError.PAIR_TIMEOUT );
		if( wbTarget != null )
		{
			wbTarget.disconnect();
		}
	}

	void fsm_cancel_pairing( )
	{
		if( wbTarget == null )
		{
			log.warn( "wireless band is null in cancel_pairing" );
		}
		fsm_flush_delayed_events();
		log.info( "Pair CANCEL by user" );
		notify( DataFormat.BandNotification.ABDF_CANCELED, null, null, null );
		wbTarget.disconnect();
	}

	/**
	 * Detaching listener and executor before dropping the target keeps late callbacks from that
	 * band out of this finder's queue.
	 */
	void fsm_disconnect_to_idle( )
	{
		log.info( "Tell core control to STOP. Release target" );
		wbTarget.setBandListener( null );
		wbTarget.setUserExecutor( null );
		wbTarget = null;
	}

	/**
	 * Handle a band in BSL mode
	 */
	void fsm_bsl_sign_on( )
	{
		// Builds a provisional generator for a band stuck in BSL mode and hands it to a recovery
		// session, so the listener can ask for a firmware update.
		if( wbTarget == null )
		{
			log.warn( "wireless band is null in start_pair_connect" );
		}

		log.info( "Pair BSL SIGN ON" );
		fsm_flush_delayed_events();

		if( targetPlatformId == 0 )
		{
			throw new AssertionError(
					"targetPlatformId has not been set in fsm_bsl_sign_on" );
		}

		// Build a provisional generator from the BSL sign-on
		BandServices.HelloInfo info = new BandServices.HelloInfo();
		info.deviceProtocolVersion = 13;
		// Hardware version comes from the platform id reported in BandConfig, and the band's BLE
		// UUID serves as the serial number. targetPlatformId is then reset so a stale value cannot
		// be reused.
		info.bandHardwareVersion = (byte) targetPlatformId;
		info.deviceSerialNumber = wbTarget.getUUID();

		targetPlatformId = 0;
		Generator provisionalGenerator = Generator.factory(
				info.bandHardwareVersion, info.deviceSerialNumber,
				info.deviceProtocolVersion, info.firmwareVersionStr(),
				new GeoLocation(), wbTarget.getUUID(), info.pduBits );
		if( provisionalGenerator.ok() )
		{
			provisionalGenerator.setName( "Recovering Device" );
			PairingSession session = PairingSession.createForRecovery(
					provisionalGenerator, wbTarget );
			// The session begins before the listener hears ABDF_FIRMWARE_UPDATE_REQUIRED, and the
			// target is released to it.
			session.begin();
			notify( BandNotification.ABDF_FIRMWARE_UPDATE_REQUIRED, session,
					null, null );
			wbTarget = null;
		}
		else
		{
			log.error( "COULD NOT MAKE PROVISIONAL GENERATOR FOR BSL DEVICE PAIR" );
			notifyPFError( ResultCode.DB_ERROR );
		}
	}

	// Private and helper methods
	//
	private void post( final Event event )
	{
		Runnable eventQueue = new Runnable() {
			public void run( )
			{
				stateMachine.processEvent( event );
			}
		};
		wdfQueue.submit( eventQueue );
	}

	/**
	 * Delayed events are recorded so fsm_flush_delayed_events can cancel them. A flushed event
	 * that has already started still runs to completion.
	 */
	private void postAfter( final int seconds, final Event event )
	{
		Runnable eventQueue = new Runnable() {
			public void run( )
			{
				if( event == Event.NOP )
				{
					log.info( "Delay block runs: Got NOP" );
				}
				else
				{
					log.info( "Delay block runs: Posting delayed "
						+ event.name() );
				}
				stateMachine.processEvent( event );
			}
		};
		Future f = wdfQueue.schedule( eventQueue, seconds, TimeUnit.SECONDS );
		synchronized( delayedEvents )
		{
			delayedEvents.add( f );
		}
	}

	private void notify( BandNotification notification,
			final com.telnonex.band.Device device )
	{
		notify( notification, device, null, null );
	}

	/**
	 * The BandEvent is built when notify is called, but the listener is read only when the task
	 * runs on the central executor, and a null listener drops the event.
	 */
	private void notify( BandNotification notification,
			final com.telnonex.band.Device device, final Object param1,
			final Object param2 )
	{

		final DataFormat.BandNotification fNotification = notification;
		final BandEvent bandEvent = BandEvent.createWithEvent( fNotification,
				device, param1, param2 );
		Runnable r = new Runnable() {
			@Override
			public void run( )
			{
				if( bandEventListener != null )
				{
					bandEventListener.bandEvent( bandEvent );
				}
			}
		};

		CentralExecutor.getCentralExecutor().submit( r );

	}

	/**
	 * Waits until the listener has handled the event, which fsm_pair_ok relies on before calling
	 * session.begin.
	 */
	private void notifySync( BandNotification notification,
			final com.telnonex.band.Device device, final Object param1,
			final Object param2 )
	{
		final DataFormat.BandNotification fNotification = notification;
		final BandEvent bandEvent = BandEvent.createWithEvent( fNotification,
				device, param1, param2 );
		Runnable r = new Runnable() {
			@Override
			public void run( )
			{
				bandEventListener.bandEvent( bandEvent );
			}
		};
		CentralExecutor.getCentralExecutor().submitAndBlock( r );
	}

	/**
	 * Sends ABDF_PAIRING_FAILED carrying the specific pairing error.
	 */
	private void notifyPF( PairingError pairingError )
	{
		final DataFormat.BandNotification fNotification = BandNotification.ABDF_PAIRING_FAILED;
		final BandEvent bandEvent = BandEvent.createWithEvent( fNotification,
				pairingError );
		Runnable r = new Runnable() {
			@Override
			public void run( )
			{
				bandEventListener.bandEvent( bandEvent );
			}
		};
		CentralExecutor.getCentralExecutor().submit( r );
	}

	/**
	 * Sends ABDF_PAIRING_FAILED with PairingError.ABRESULT_ERROR plus the result code describing
	 * the cause.
	 */
	private void notifyPFError( ResultCode error )
	{
		final DataFormat.BandNotification fNotification = BandNotification.ABDF_PAIRING_FAILED;
		final DataFormat.PairingError fPairingError = PairingError.ABRESULT_ERROR;
		final DataFormat.ResultCode fResultCode = error;
		final BandEvent bandEvent = BandEvent.createWithEvent( fNotification,
				fPairingError, fResultCode );
		Runnable r = new Runnable() {
			@Override
			public void run( )
			{
				bandEventListener.bandEvent( bandEvent );
			}
		};
		CentralExecutor.getCentralExecutor().submit( r );
	}

	/**
	 * Scan calls on wirelessBandManager are only valid between acquireWbm and releaseWbm, since
	 * releasing sets the field back to null.
	 */
	private void acquireWbm( )
	{
		wirelessBandManager = BandManager.acquireWirelessBandManager( this, wdfQueue );
	}

	private void releaseWbm( )
	{
		BandManager.releaseWirelessBandManager( this, wdfQueue );
		wirelessBandManager = null;
	}

	/**
	 * A generator counts as usable only when it is non-null and its type is not UNDEFINED.
	 */
	private boolean generatorOk( Generator gen )
	{
		return (gen != null) && (gen.type() != GeneratorType.UNDEFINED);
	}


}
