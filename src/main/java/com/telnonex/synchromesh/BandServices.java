/*
 * Talks to a wristband over a DeviceTransport channel using a request and response protocol. Most
 * operations build a request packet, send it through writeAndCheckResponse, which turns
 * cancellation, NAK replies and mismatched reply ids into error codes, and then cast the single
 * reply into the expected response type. hello sets the link speed (FSK) and caches the band's
 * HelloInfo, and many other methods reuse that cache through getters such as getDeviceFirmware and
 * deviceProtoSupport. A record download runs startGetRecords, then repeated next-record requests
 * whose payloads process_raw_bytes parses into Record objects for a RecordListener. Further groups
 * cover time, filters, alarms, calibration tables, monitor-mode direct commands, production data
 * and firmware store commands. A volatile cancel flag set by cancel() makes the next exchange
 * return CANCEL and clears the flag.
 */
package com.telnonex.synchromesh;

import com.telnonex.m.settings.RecordFilter;

import android.util.Log;

import com.telnonex.band.Band;
import com.telnonex.band.BandStats;
import com.telnonex.calibration.StepCalibrator;
import com.telnonex.common.DailyTotals;
import com.telnonex.common.StepParams;
import com.telnonex.common.TimezoneInfo;
import com.telnonex.message.DataPacket;
import com.telnonex.message.IntData;
import com.telnonex.message.RawData;
import com.telnonex.message.ShortData;
import com.telnonex.profile.StepCalibrationRow;
import com.telnonex.m.settings.DstState;
import com.telnonex.m.settings.ProductionInfo;
import com.telnonex.m.settings.SmartAlert;
import com.telnonex.m.a.settings.AbPacket;
import com.telnonex.m.a.settings.AbRequest;
import com.telnonex.m.a.settings.AlarmSettingsPacket;
import com.telnonex.m.a.settings.AppendRecordRequest;
import com.telnonex.m.a.settings.BootDataReadResponse;
import com.telnonex.m.a.settings.CalTablePacket;
import com.telnonex.m.a.settings.CalTableResponse;
import com.telnonex.m.a.settings.ClockResponse;
import com.telnonex.m.a.settings.DataBlockResponse;
import com.telnonex.m.a.settings.DataBlockResponse2;
import com.telnonex.m.a.settings.DateTimeInfo;
import com.telnonex.m.a.settings.DeviceInfoResponse;
import com.telnonex.m.a.settings.DstRequest;
import com.telnonex.m.a.settings.DurationLimitsRequest;
import com.telnonex.m.a.settings.EchoReplicateRequest;
import com.telnonex.m.a.settings.EchoRequest;
import com.telnonex.m.a.settings.FlashInfoResponse;
import com.telnonex.m.a.settings.FlashWriteRequest;
import com.telnonex.m.a.settings.FpbootControlRequest;
import com.telnonex.m.a.settings.FpbootDataReadRequest;
import com.telnonex.m.a.settings.FpbootDataWriteRequest;
import com.telnonex.m.a.settings.GetCalTableRequest;
import com.telnonex.m.a.settings.GetControlRegRequest;
import com.telnonex.m.a.settings.GetRecsForTimeRequest;
import com.telnonex.m.a.settings.GoalSettingsRequest;
import com.telnonex.m.a.settings.HelloRequest;
import com.telnonex.m.a.settings.HrmExtRequest;
import com.telnonex.m.a.settings.ImageStatusResponse;
import com.telnonex.m.a.settings.Int16ValueResponse;
import com.telnonex.m.a.settings.MonControlRequest;
import com.telnonex.m.a.settings.MonitorDataRequest;
import com.telnonex.m.a.settings.MonitorDirectCommandRequest;
import com.telnonex.m.a.settings.MonitorIoctlRequest;
import com.telnonex.m.a.settings.NakResponse;
import com.telnonex.m.a.settings.NextRecordListRequest;
import com.telnonex.m.a.settings.NextRecordListResponse;
import com.telnonex.m.a.settings.PersonalityRequest;
import com.telnonex.m.a.settings.RawDataRequest;
import com.telnonex.m.a.settings.ReadMemoryRequest;
import com.telnonex.m.a.settings.RecordFilterRequest;
import com.telnonex.m.a.settings.RecordFilterResponse;
import com.telnonex.m.a.settings.RecordInfoResponse;
import com.telnonex.m.a.settings.RecordRangeResponse;
import com.telnonex.m.a.settings.RecordStartRequest;
import com.telnonex.m.a.settings.RegisterWriteRequest;
import com.telnonex.m.a.settings.RegistrationMessage;
import com.telnonex.m.a.settings.Response2;
import com.telnonex.m.a.settings.RestoreTodayDataRequest;
import com.telnonex.m.a.settings.SetExtHrmRequest;
import com.telnonex.m.a.settings.SetUiFunctionsPacket;
import com.telnonex.m.a.settings.SetUiFunctionsRequest;
import com.telnonex.m.a.settings.ShortDataResponse;
import com.telnonex.m.a.settings.SingleSmartAlertRequest;
import com.telnonex.m.a.settings.SleepSummaryRequest;
import com.telnonex.m.a.settings.SmartAlertsRequest;
import com.telnonex.m.a.settings.StatusResponse;
import com.telnonex.m.a.settings.StatusResponse2;
import com.telnonex.m.a.settings.SystemInfoResponse;
import com.telnonex.m.a.settings.TimeSync;
import com.telnonex.m.a.settings.TimeZoneConfigs;
import com.telnonex.m.a.settings.ValueResponse;
import com.telnonex.info.records.EpochRecord;
import com.telnonex.info.records.GmtOffsetRecord;
import com.telnonex.info.records.HostNoteRecord;
import com.telnonex.info.records.LocationRecord2;
import com.telnonex.info.records.Record;
import com.telnonex.data.AlarmList;
import com.telnonex.data.SmartAlarm;
import com.telnonex.firmware.FirmwareImage;
import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;
import com.telnonex.core.values.Holder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class BandServices {

    private static final Logger2  log = Logger2.getLogger(BandServices.class);

    /**
     * Timeouts are in seconds. 15 is the unscaled wait used for record-range and record-start
     * requests and for flash info.
     */
    public static final int	BAND_TIMEOUT_ITERATIVE_SECS			= 15;
    public static final int	BAND_TIMEOUT_FLASH_ERASE_AND_WRITE_SECS		= 60;

    /**
     * Default wait for each exchange. It is used when no timeout is given to writeAndCheckResponse
     * and by new Timeout() called with no argument.
     */
    private static final int	BAND_TIMEOUT_NORMAL_SECS			= 1;
 
    /**
     * Longer wait for echo and monitor direct commands when the caller gives none.
     */
    private static final int    BAND_TIMEOUT_DEBUG_SECS                                 = 120;

    public static final int     BAND_TIMEOUT_BIG_PKT_SECS                               = 3;

    /**
     * Wait used by monitorDataExchange for each block. It is passed as a plain int, so the Timeout
     * scaler does not apply.
     */
    private static final int	BAND_MONITOR_TIMEOUT_ITERATIVE_SECS			= 30;

    private Band			device;
    /**
     * Cached result of the last hello that ended with saveMe set. hello copies it instead of
     * asking the band again when allowUseOfCached is true and its protocol version is non-zero.
     */
    private HelloInfo			helloInfo;
    /**
     * Speeds are stored as the FSK index plus one, so the fastest index 0 is reported as 1.
     * endSpeed changes when getMultipleRecordsRaw steps down to a slower speed, and stats() copies
     * both values.
     */
    private int				startSpeed;
    private int				endSpeed;
    /**
     * The transport every exchange, ioctl and cancel goes through. It is fixed at construction.
     */
    private final DeviceTransport	channel;
    private final PlatformType		platformType;

    /**
     * Wraps a count of seconds in a Timeout.
     */
    public Timeout howTo( int reg ) {
	return new Timeout( reg );
    }
    
    /**
     * Timeout for one call, in seconds, multiplied by a scaler. The scaler is static, so one
     * factor is shared by every Timeout. timeout() truncates the product: 15 seconds with a scaler
     * of 1.5 gives 22.
     */
    public static class Timeout {
	private int	timeout;
	
	private static double		scaler;
	
	/**
	 * Copies only the seconds, because the scaler is shared anyway.
	 */
	public Timeout( Timeout reg ) {
	    timeout	= reg.timeout;
	}
	
	/**
	 * Returns this so calls can be chained. Copying onto itself is skipped.
	 */
	public Timeout assignFrom( Timeout rhs ) {
	    if ( rhs != this ) {
		timeout	= rhs.timeout;
	    }
	    
	    return this;
	}
	
	/**
	 * With no argument the timeout is BAND_TIMEOUT_NORMAL_SECS (1 second). Arguments after the
	 * first are ignored.
	 */
	public Timeout( int... registerVal ) {
	    if ( registerVal.length != 0 ) {
		timeout	= registerVal[0];
	    }
	    else {
		timeout	= BAND_TIMEOUT_NORMAL_SECS;
	    }
	    
	    scaler	= 1.0;
	}
	
	public int timeout() { return (int)(timeout*scaler); }
	
	/**
	 * Changes the factor for every Timeout object at once, because scaler is static.
	 */
	public static void setTimeoutScaler( double scaler ) { Timeout.scaler = scaler; }
    }
    
    /**
     * Fixed set of host platform codes. The value from getTypeByte is what hello and the retry
     * hello in getMultipleRecordsRaw send as platformIdentifier.
     */
    public static class PlatformType {
	public static final PlatformType ON_UNKNOWN	= new PlatformType( 0 );
	public static final PlatformType ON_IPHONE	= new PlatformType( 1 );
	public static final PlatformType ON_MAC		= new PlatformType( 2 );
	public static final PlatformType ON_WINDOWS	= new PlatformType( 3 );
	public static final PlatformType ON_OTHER_MOBILE= new PlatformType( 4 );
	public static final PlatformType ON_OTHER_PC	= new PlatformType( 5 );
	public static final PlatformType ON_ANDROID	= new PlatformType( 6 );
	
	private final int TYPE;
	private PlatformType( final int type ) { TYPE = type; }
	
	public byte getTypeByte() { return (byte)TYPE; }
    }
    
    /**
     * Without a platform argument, the hello identifies the host as ON_UNKNOWN, code 0.
     */
    public BandServices( DeviceTransport transport ) {
	this( transport, PlatformType.ON_UNKNOWN );
    }
    
    public BandServices( DeviceTransport channel, PlatformType platform ) {
	this.channel		= channel;
	this.platformType	= platform;
    }

    // Open and close
    public ErrorCode open() {
	// Opening is idempotent: if the channel is already open, NOERR is returned without calling
	// channel.open again. If a cancel is pending, CANCEL is returned before anything is opened.
	log.debug( "ABServices::open, channel = %s", channel.type().toString() );
	ErrorCode result = ErrorCode.NOERR;

	if ( this.channelOpen ) {
	    // already open
	    result = ErrorCode.NOERR;
	}
	else if ( cancel ) {
	    result = ErrorCode.CANCEL;
	}
	else {
	    // The transport's code is mapped into this package's ErrorCode. Only NOERR marks the
	    // channel as open.
	    result = ErrorCode.getErrorFromCode( channel.open().getCode() );
	    if ( result == ErrorCode.NOERR ) {
		this.channelOpen = true;
	    }
	    
	    // A cancel that arrives while channel.open is running is checked again here. The freshly
	    // opened channel is then closed and CANCEL is returned.
	    if ( cancel ) {
		close();
		result = ErrorCode.CANCEL;
	    }
	}
	
	return result;
    }
    
    /**
     * channelOpen is cleared before channel.close is called, so a later cancel() stops forwarding
     * to the channel even if the close fails. Closing an already closed channel returns NOERR.
     */
    public ErrorCode close() {
	ErrorCode result = null;
	
	if ( ! this.channelOpen ) {
	    // already closed
	    result = ErrorCode.NOERR;
	}
	else {
	    this.channelOpen = false;
	    result = ErrorCode.getErrorFromCode( channel.close().getCode() );
	}
	
	return result;
    }

    /**
     * Allows the cached HelloInfo to be used, so once a hello has succeeded, repeat calls do not
     * touch the band.
     */
    public ErrorCode hello( HelloInfo helloInfo, Timeout... howTo ) {
	return hello( helloInfo, true, howTo );
    }
    
    // Synchronization functions
    public ErrorCode hello( HelloInfo helloInfo, boolean allowUseOfCached, Timeout... howTo) {
	    // Settles the link speed and reads system info from the band into helloInfo. If the
	    // transport has no speed recorded for this device, it starts at the fastest FSK and tests
	    // it with a 1008-byte memory read after the hello. On success it saves that speed. On
	    // failure it steps to the next slower FSK and repeats until the transport returns -1. The
	    // fsk holder is reused for every ioctl that reads or writes an FSK index.
	    Holder<Integer> fsk = new Holder<Integer>();

	    channel.ioctl(DeviceTransport.IOCTL_HAS_DETERMINED_DEVICE_FSK, fsk);
	    // A non-zero answer means a working FSK was stored earlier, and it is used directly.
	    boolean isFSKKnown = fsk.get().intValue() != 0;

	    // Store original FSK value to restore it
	    channel.ioctl(32, fsk);
	    // The value read here is written back through ioctl 33 at the end, but only when the
	    // probing branch has set restoreMe.
	    int origFSK = fsk.get().intValue();

	    // saveMe ends the loop once a pass is accepted and cached. restoreMe records that the
	    // probing branch changed the channel setting.
	    boolean saveMe = false;
	    boolean restoreMe = false;
	    
	    log.warn("Before looping, check to see if there is an fsk determined for this device");

	    if(!isFSKKnown) {
	    	log.warn("Starting with fastest");
		channel.ioctl(DeviceTransport.IOCTL_GET_FASTEST_DEVICE_FSK, fsk);         
		// Write the device max into the channel max
		channel.ioctl(DeviceTransport.IOCTL_USE_DEVICE_FSK, fsk.get().intValue());
		channel.ioctl(33, 0);
		
		restoreMe = true;
	    }
	    else {
	    	channel.ioctl(DeviceTransport.IOCTL_GET_SAVED_DEVICE_FSK, fsk);
	    	log.error("SAVED FSK: " + fsk.get());
		// A device with a known speed reuses its saved FSK, so no memory-read test follows the
		// hello.
		channel.ioctl(DeviceTransport.IOCTL_USE_DEVICE_FSK, fsk.get().intValue());
	    }
	    
	    ErrorCode result;

	    // -1 means there is no further speed to try. The loop repeats only while a test has failed
	    // and a slower FSK exists.
	    int nextFSK = -1;
	    
	    // Try to do hello
	    do {
		// The cache is checked on every pass but is filled only when saveMe is set, so during
		// probing this branch is normally skipped.
		if ( allowUseOfCached && this.helloInfo != null && this.helloInfo.deviceProtocolVersion != 0 ) {
		    // Use the cached hello
		    helloInfo.copyFrom( this.helloInfo );
		    result		= ErrorCode.NOERR;
		    nextFSK		= -1;
		}
		else {
		    // This ioctl's result gates the hello. If it fails, nextFSK is forced to -1 and the
		    // loop ends with that error.
		    result = ErrorCode.getErrorFromCode( channel.ioctl(1, fsk).getCode() );

		    if ( result == ErrorCode.NOERR ) {
			// Prepare to do the hello
			log.warn("About to send hello");
			Response2[] rsp = new Response2[1];
			HelloRequest req = new HelloRequest();
			// Host protocol version 13 is the same threshold used below, at which the device
			// reports explicit PDU capability bits.
			req.hostProtocolVersion = 13;

			// Tell the platform we are on.
			req.platformIdentifier = platformType.getTypeByte();
			
			// The current FSK index is sent as one byte so the band works at the same speed.
			req.hostReqBandMaxFSKFreq = (byte)fsk.get().intValue();
			
			// fsk is 0, 1, 2, ... , where 0 is the fastest.
			// Store the speed for later reporting
			startSpeed= endSpeed= fsk.get().intValue() + 1;
			
			// Without a caller timeout, the default 1-second exchange is used.
			if(howTo.length == 0)
			    result = writeAndCheckResponse( req, rsp );
			else {
			    result = writeAndCheckResponse( req, rsp, howTo[0] );
			}

			if ( result == ErrorCode.NOERR) {
			    // Save away the hello info
			    SystemInfoResponse resp = (SystemInfoResponse)rsp[0];
			    helloInfo.deviceProtocolVersion	= resp.deviceProtocolVersion;
			    helloInfo.firmwareVersionMajor	= resp.versionMajor;
			    helloInfo.firmwareVersionMinor	= resp.versionMinor;
			    helloInfo.firmwareBuildNumber	= resp.buildNumber;
			    helloInfo.deviceTimeEpochSecs	= resp.epochTime;
			    helloInfo.batteryChargePercent	= resp.batteryChargePercent;
			    helloInfo.flags 		= resp.flags;
			    helloInfo.offsetFromGmtSecs	= resp.offsetFromGmtSeconds;
			    helloInfo.recordFilter		= resp.recordFilter;
			    helloInfo.calibrationTimeStampUtc= resp.calibrationTimeStampUtc;
			    helloInfo.bandHardwareVersion	= resp.bandHardwareVersion;
			    // Bit 0x80000 of the reported flags sets betaFirmware. The full flags word is also
			    // stored above.
			    helloInfo.betaFirmware		= (resp.flags & 0x80000) != 0;

			    // When flag bit 0x100000 is set, production fields are read through monitor direct
			    // commands. Each field that fails is stored as -1, and a CANCEL skips every later
			    // read.
			    if ( (resp.flags & 0x100000) != 0 ) {
				int[]		prod_date	= new int[3];
				Holder<Integer>	holder		= new Holder<Integer>();
				
				ErrorCode prodResult		= readProductionDate( prod_date );
				if ( prodResult != ErrorCode.NOERR ) {
				    // A failed date read sets all three dates to -1 rather than leaving partial
				    // values.
				    prod_date[2]			= prod_date[1]	= prod_date[0]	= -1;
				}
				
				// Each later read is skipped once CANCEL has been seen, so prodResult still holds
				// CANCEL for the check below. A skipped field is stored as -1.
				if ( prodResult != ErrorCode.CANCEL ) {
				    prodResult			= readProductionHwRev( holder );
				}
				int hw_rev				= (prodResult == ErrorCode.NOERR)? holder.get().intValue(): -1;
				
				if ( prodResult != ErrorCode.CANCEL ) {
				    prodResult			= readProductionConfig( holder );
				}
				int config				= (prodResult == ErrorCode.NOERR)? holder.get().intValue(): -1;
				
				if ( prodResult != ErrorCode.CANCEL ) {
				    prodResult			= readProductionTestInfo( holder );
				}
				
				int test				= (prodResult == ErrorCode.NOERR)? holder.get().intValue(): -1;
				
				if ( prodResult != ErrorCode.CANCEL ) {
				    prodResult			= readProductionOther( holder );
				}
				int other				= (prodResult == ErrorCode.NOERR)? holder.get().intValue(): -1;
				
				helloInfo.prodInfo.assign( prod_date[0], prod_date[1], prod_date[2], hw_rev, config, test, other );
				
				// break leaves the do-while at once. The serial numbers and PDU bits below are
				// then not filled and nothing is cached, but the restore step after the loop still
				// runs.
				if ( prodResult == ErrorCode.CANCEL ) {
				    result			= ErrorCode.CANCEL;
				    break;
				}
			    }

			    helloInfo.deviceSerialNumber = resp.formattedSerial();
			    // The hardware serial is filled only for the HW_PLUS_MFG serial type. Otherwise it
			    // keeps whatever value the object already had.
			    if (resp.getSerialType() == SystemInfoResponse.SerialType.HW_PLUS_MFG) {
				helloInfo.hardwareSerialNumber = resp.formattedSerialEx();
			    }

			    // Protocol 13 and later carry explicit PDU bits, which are cloned so the patching
			    // step does not change the response. Older devices get default bits derived from
			    // their protocol version.
			    if ( resp.deviceProtocolVersion >= 13 ) {
				helloInfo.pduBits		        = resp.pduCapabilities.clone();
				helloInfo.persistentLoopbackRegister= resp.hostPstoreHelloFlags;

				maybe_do_ugly_device_specific_hacks_on_new_hello_info( helloInfo );
			    }
			    else {
				helloInfo.pduBits		        = FeatureSet.defaultBitsForProto( resp.deviceProtocolVersion );
				helloInfo.persistentLoopbackRegister= 0;
			    }
			}
			
			log.warn("Checking to see if there is an fsk determined for this device");
			// Only an unsettled speed is tested, and only after a successful hello, by reading
			// 1008 bytes of primary memory. At 252 bytes per request, that is four requests.
			if(!isFSKKnown && result == ErrorCode.NOERR) {
			    log.warn("There isn't so try to read memory");
			    // We didn't know, so presumably we're at the
			    // maximum speed.  Test this now.
			    byte[] buf = new byte[1008];
			    result = readDeviceMemory(0, 1008, buf, false);
			}
			
			if(!isFSKKnown) {
			    if(result == ErrorCode.NOERR) {
				log.warn("Memory read was okay so save it");
				// This speed works.  Save it for the next time.
				channel.ioctl(DeviceTransport.IOCTL_SAVE_DEVICE_FSK, 0);
				// The working speed was just saved in the transport, so the next hello takes the
				// known-speed branch.
				saveMe = true;
				nextFSK = -1;
				isFSKKnown = true;
			    }
			    else {
				// A failed hello or failed test resets the partly filled helloInfo, then moves the
				// channel to the next slower FSK.
				log.warn("Memory read failed so get the next slowest speed");
				// Try the next lowest possible FSK
				helloInfo.reset();
				channel.ioctl(DeviceTransport.IOCTL_GET_NEXT_SLOWEST_DEVICE_FSK, fsk);
				nextFSK = fsk.get().intValue();
				
				// When no slower speed remains, nextFSK stays -1 and the loop ends, returning the
				// failure.
				if ( nextFSK != -1 ) {
				    log.warn("New FSK is: " + nextFSK);
				    channel.ioctl(DeviceTransport.IOCTL_USE_DEVICE_FSK, nextFSK);
				}
				saveMe = false;
			    }
			}
			else {
			    // With a speed already known, one pass is enough, and the loop ends here.
			    saveMe        = true;
			    nextFSK       = -1 ;	
			}

			if(saveMe) {
			    // The caller's object is stored by reference, not copied. Later cached hellos copy
			    // from it.
			    this.helloInfo	= helloInfo;
			    log.verbose("Caching "+this.helloInfo);
			}
		    }
		    else {
			nextFSK	= -1;
		    }
		}
	    } while (!saveMe && (nextFSK != -1));
	    
	    // Only the probing branch changed the channel setting, so only that branch writes the
	    // captured original value back.
	    if(restoreMe) {
		// Reset speed
		channel.ioctl(33, origFSK);             
	    }

	    return result;
    }
    
    // Provide a way to set the device time to the host time
    public ErrorCode setActiveBandTimeToHostTime( Timeout... timeProvider ) {
	// Uses the first Timeout supplied unless it is missing or null. Otherwise a default 1-second
	// Timeout is used.
	Timeout timeout			= (timeProvider.length > 0 && timeProvider[0] != null)? timeProvider[0]: new Timeout();
	
	ErrorCode result		= ErrorCode.NOERR;
	
	try {
	    // deviceProtoSupport runs a hello, cached when possible, and may throw SyncException. The
	    // catch below turns that into the returned code.
	    if ( deviceProtoSupport().setTimeV2() ) {
		Response2[] rsp		= new Response2[1];
		
		TimeSync    body	= new TimeSync();
		
		long t	        	= System.currentTimeMillis();
		// The time is whole UTC seconds truncated to int. The offset is the default zone's offset
		// at that same instant, so it includes daylight saving.
		body.timeUTC		= (int)(t/1000);
		body.offsetFromGmtSeconds
		    			= TimeZone.getDefault().getOffset( t )/1000;
		
		writeAndCheckResponseTh( body, rsp, timeout );
	    }
	    else {
		// Path for older protocols: sends separate local calendar fields instead of UTC seconds.
		Response2[] rsp		= new Response2[1];

		// Set up the request packet
		DateTimeInfo body = new DateTimeInfo();

		// Get current time
		Calendar cal = Calendar.getInstance();

		// The host year must lie between 2011 and 2999. Otherwise BAD_HOST_TIME is returned and
		// nothing is sent.
		int ivalue = cal.get(Calendar.YEAR);

		// Check to see if the return time is okay
		if (ivalue < 2011 || ivalue >= 3000) {
		    return ErrorCode.BAD_HOST_TIME;
		}

		body.year = (short) ivalue;

		// Calendar.MONTH is zero-based, so January is sent as 0. No adjustment is made.
		ivalue = cal.get(Calendar.MONTH);
		body.month = (byte) ivalue;
		body.day = (byte) cal.get(Calendar.DAY_OF_MONTH);
		ivalue = cal.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one sends Sunday as 0 through
		// Saturday as 6.
		body.dow = (byte) (ivalue - 1);
		body.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		body.minute = (byte) cal.get(Calendar.MINUTE);
		body.seconds = (byte) cal.get(Calendar.SECOND);
		// Uses the offset at the current instant, so daylight saving is included.
		body.offsetFromGmtSeconds	= cal.getTimeZone().getOffset(cal.getTimeInMillis())/1000;

		writeAndCheckResponseTh( body, rsp, timeout );
	    }
	}
	catch ( SyncException x ) {
	    result			= x.err;
	}
	
	return result;
    }

    // *********
    //  get time
    // *********
    ErrorCode getTime( int[] epoch ) {
	// Only the epoch is wanted, so day of week and offset are skipped by passing null.
	return getTime( epoch, null, null );
    }

    /**
     * Each output array receives its value at index 0. epoch is required: a null or empty array
     * gives PARAM_ERR before anything is sent. The other two are filled only when they are
     * non-null and non-empty.
     */
    ErrorCode getTime( int[] epoch    /* epoch in UNIX style seconds */,
		    byte[] dayOfWeek /* SUN = 0 etc.		 */, 
		    int[] utcOffset  /* in seconds			 */) {
	ErrorCode result = ErrorCode.NOERR;
	
	Response2[] rsp = new Response2[1];
	
	// Prepare to get time
	AbRequest req = AbRequest.getRequest(AbPacket.AB_GET_TIME);
	
	if ( epoch == null || epoch.length == 0 ) {
	    result = ErrorCode.PARAM_ERR;
	}
	else {
	    // Get time
	    result = writeAndCheckResponse(req, rsp);
	    if (result == ErrorCode.NOERR) {
		ClockResponse clockResponse = (ClockResponse) rsp[0];
		epoch[0] = clockResponse.epochTime;
		if (dayOfWeek != null && dayOfWeek.length != 0 ) {
		    dayOfWeek[0] = clockResponse.dow;
		}

		if (utcOffset != null && utcOffset.length != 0) {
		    utcOffset[0] = clockResponse.offsetFromGmtSeconds;
		}
	    }
	}

	return result;
    }

    ErrorCode setTimeZones( TimezoneInfo[] tz, Timeout timeout ) {
	ErrorCode result	= ErrorCode.NOERR;
	
	try {
	    int nTimeZones	= tz.length;

	    // Accepts one to five time zones. Zero or more than five gives PARAM_ERR without sending.
	    if ( nTimeZones == 0 || nTimeZones > 5 ) {
		throw new SyncException( ErrorCode.PARAM_ERR );
	    }
	    
	    Response2[] rsp = new Response2[1];
	    writeAndCheckResponseTh( new TimeZoneConfigs( tz ), rsp, timeout );
	}
	catch ( SyncException x ) {
	    log.error("setTimeZones got exception:", x);
	    
	    result	= x.err;
	}
	
	return result;
    }

    ErrorCode setUIConfig( ArrayList notifs, int numNotifs, Timeout timeout ) {
	ErrorCode result	= ErrorCode.NOERR;
	
	try {
	    // Accepts 1 to 18 entries. numNotifs also bounds the logging loop, so notifs must hold at
	    // least that many entries.
	    if ( numNotifs == 0  ||  numNotifs > 18 ) {
		throw new SyncException( ErrorCode.PARAM_ERR );
	    }
	    
	    for (int i=0; i < numNotifs; i++) {
	    	log.info("get arraylist(" + notifs.get(i) + ")");
	    }
	    log.info("get arraylist size(" + notifs.size() + ")");
	    Response2[] rsp = new Response2[1];
	    // The request is built from the whole list, not just the first numNotifs entries.
	    SetUiFunctionsRequest func = new SetUiFunctionsRequest( notifs );
	    log.info("get arraylist pdu(" + func + ")");
	    writeAndCheckResponseTh( func, rsp, timeout );
	}
	catch ( SyncException x ) {
	    log.error("setTimeZones got exception:", x);
	    
	    result	= x.err;
	}
	
	return result;
    }
    
    ErrorCode setHRMDevice( String BluetoothDevice, int numChars, Timeout timeout) {
    	ErrorCode result	= ErrorCode.NOERR;
    	
    	try {
    		// numChars must be between 1 and 30. It is only checked; the length of the name
    		// decides how many characters are sent.
    		if (numChars == 0 || numChars > 30) {
    			throw new SyncException( ErrorCode.PARAM_ERR );
    		}
    	
    		android.util.Log.d("External HRM", "ABService HRM Device: " + BluetoothDevice);
    		
    		Response2[] rsp = new Response2[1];
    		android.util.Log.d("External HRM", "rsp.length: " + rsp.length);
    		if (rsp[0] != null) android.util.Log.d("External HRM", "rsp[0]: " + rsp[0]);
    		else android.util.Log.d("External HRM", "rsp: " + rsp[0]);
    		
    		ArrayList Characters = new ArrayList();
    		
    		// A name that is a single space clears the setting: 30 NUL characters are sent
    		// instead.
    		if (BluetoothDevice.length() == 1 && BluetoothDevice.charAt(0) == ' ') {
    			for (int i = 0; i < 30; i++) {
    				Characters.add(new Character((char)0x00));
    			}
    		}
    		else {
    		
	    		// Otherwise the name's characters come first and NULs pad the list up to 30. A
	    		// 3-character name gets 27 NULs.
	    		for (int i = 0; i < BluetoothDevice.length(); i++) {
	    			Character c = new Character(BluetoothDevice.charAt(i));
	    			Characters.add(c);
	    		}
	    		
	    		for (int i = BluetoothDevice.length(); i < 30; i++) {
	    			if (i == BluetoothDevice.length()) {
	    				Characters.add(new Character((char)0x00));
	    			}
	    			else {
	    				Characters.add(new Character((char)0x00));
	    			}
	    		}
    		}
    		
    		SetExtHrmRequest func = new SetExtHrmRequest( Characters );

    		android.util.Log.d("External HRM", "Characters: " + Characters.toString() + 
    				" ABService pdu: " + func.toString());
    		
    		writeAndCheckResponseTh( func, rsp, timeout );
    	}
    	catch ( SyncException x ) {
    		android.util.Log.d("External HRM set", "Error: " + x.err.toString());

    		log.error("setTimeZones got exception:", x);
    		
    		result	= x.err;
    	}
    	
    	return result;
    }
    
    /**
     * Returns the reply cast to DeviceInfoResponse, or null when the exchange fails. The error is
     * only logged.
     */
    DeviceInfoResponse getHRMDeviceStatus( Timeout timeout ) {    	
    	DeviceInfoResponse toSkill = null;
    	
    	try {    	
    		Response2[] rsp = new Response2[1];
    	
    		writeAndCheckResponseTh( new HrmExtRequest(), rsp, timeout );
    		
    		toSkill = (DeviceInfoResponse)rsp[0];
    		
    		ErrorCode result = ErrorCode.NOERR;
    	}
    	catch ( SyncException x ) {
    		android.util.Log.d("External HRM get", "Error: " + x.err.toString());

    		log.error("setTimeZones got exception:", x);
        }
    	
    	return toSkill;
    }
    
    
    /**
     * Same 1 to 18 bound as setUIConfig, but the packet also carries a message and a title.
     */
    ErrorCode setNotifConfig( ArrayList notifs, int numNotifs, String notifMsg, String notifTitle, Timeout timeout) {
    	ErrorCode result = ErrorCode.NOERR;
    	
    	try {
    		if ( numNotifs == 0  ||  numNotifs > 18 ) {
    			throw new SyncException( ErrorCode.PARAM_ERR );
    		}
    		
    		for (int i=0; i < numNotifs; i++) {
    			log.info("get arraylist(" + notifs.get(i) + ")");
    		}
	    log.info("get arraylist size(" + notifs.size() + ")");
	    Response2[] rsp = new Response2[1];
	    SetUiFunctionsPacket func = new SetUiFunctionsPacket(notifs, notifMsg, notifTitle);
	    log.info("get arraylist pdu(" + func + ")");
	    	writeAndCheckResponseTh( func, rsp, timeout );
    	}
    	catch ( SyncException x ) {
    		log.error("setTimeZones got exception:", x);
    		
    		result	= x.err;
    	}
    	
    	return result;
    }
    
    // ************
    //  set filter
    // ************
    // Changes record filter
    ErrorCode setFilter( RecordFilter filter ) {
	// No remote filter is passed, so the device's confirmed settings are discarded.
	return setFilter( filter, null );
    }
    
    /**
     * dontSet 0 makes the request write the filter. The first four filterTimes are copied, so
     * filter.filterTimes must hold at least four entries.
     */
    ErrorCode setFilter( RecordFilter filter, RecordFilter remoteFilter, Timeout... timeout) {
	ErrorCode result = ErrorCode.NOERR;
	
	Response2[] rsp = new Response2[1];
	RecordFilterRequest req = new RecordFilterRequest();
	req.dontSet = 0;
	
	req.filter.recordFilter = filter.recordFilter;
	req.filter.timeFilter = filter.timeFilter;
	System.arraycopy( filter.filterTimes, 0, req.filter.filterTimes, 0, 4 );

	if(timeout.length > 0)
	    result = writeAndCheckResponse(req, rsp, timeout[0]);
	else {
	    result = writeAndCheckResponse(req, rsp);
	}

	// If remote points to something, then change remote to the
	// remotely set settings as confirmed by the device.
	if ( result == ErrorCode.NOERR && remoteFilter != null ) {
	    // The device answers with the filter it now holds, and that is copied back into
	    // remoteFilter.
	    RecordFilterResponse filterResponse = (RecordFilterResponse) rsp[0];
	    remoteFilter.recordFilter = filterResponse.filter.recordFilter;
	    remoteFilter.timeFilter = filterResponse.filter.timeFilter;
	    System.arraycopy( filterResponse.filter.filterTimes, 0, remoteFilter.filterTimes, 0, 4 );
	}

	return result;
    }

    // ************
    //  get filter
    // ************
    // Reads record filter
    ErrorCode getFilter( RecordFilter remote ) {

	ErrorCode result = ErrorCode.NOERR;
	Response2[] rsp = new Response2[1];
	RecordFilterRequest req = new RecordFilterRequest();
	// dontSet 1 turns the same request into a read. The filter in the request is reset, and the
	// device's current filter comes back.
	req.dontSet = 1;

	req.filter.reset();

	result = writeAndCheckResponse(req, rsp );
	if ( result == ErrorCode.NOERR && remote != null ) {
	    
	    RecordFilterResponse filterResponse = (RecordFilterResponse) rsp[0];
	    remote.recordFilter = filterResponse.filter.recordFilter;
	    remote.timeFilter = filterResponse.filter.timeFilter;
	    for (int jj=0; jj<4; ++jj) {
		remote.filterTimes[jj] = filterResponse.filter.filterTimes[jj];
	    }
	}

	return result;
    }

    // *************
    //  get records
    // *************

    // Gets a range of records
    ErrorCode getAvailableRecordsAfterTime(int epoch			/*truncated unix epoch */,
					   long[] startingRecordIDVector	/* inital record id */,
					   int[] recordCountVector		/* count of records */) {
	// Both output arrays get their value at index 0. If either is null, PARAM_ERR is returned.
	ErrorCode result = ErrorCode.NOERR;
	if (startingRecordIDVector == null || recordCountVector == null) {
	    result = ErrorCode.PARAM_ERR;
	}
	else {
	    Response2[] rsp = new Response2[1];
	    GetRecsForTimeRequest req = new GetRecsForTimeRequest();
	    req.epochStartTime = epoch;
	    // The int overload is used, so the 15 seconds are not multiplied by the Timeout scaler.
	    result = writeAndCheckResponse(req, rsp, BAND_TIMEOUT_ITERATIVE_SECS); // slow
	    if (result == ErrorCode.NOERR) {
		RecordRangeResponse rangeResponse = (RecordRangeResponse) rsp[0];
		startingRecordIDVector[0] = rangeResponse.startingRecordId;
		recordCountVector[0] = rangeResponse.recordCount;
		result = ErrorCode.NOERR;
	    }
	}

	return result;
    }
  
							   
    /**
     * Starts a record read. recordInfo[0], when present, receives the count, first id, timestamp
     * and GMT offset the band reports.
     */
    ErrorCode startGetRecords( long startingRecordID /* starting record ID */, RecordInfoResponse[] recordInfo, Timeout... timeout) {
	DeviceTransport.TransportType transportType	= channel.type();
	// On Modem and USBHid transports, a start after the first record goes through
	// hack_start_get_records. Other transports, and ids 0 or 1, use one plain request.
	boolean is_squirming		= ( transportType == DeviceTransport.TransportType.Modem || transportType == DeviceTransport.TransportType.USBHid );
	ErrorCode result		= null;
	
	if ( is_squirming && startingRecordID > 1 ) {
	    result			= hack_start_get_records( startingRecordID, recordInfo );
	}
	else {
	    Response2[] rsp = new Response2[1];
	    RecordStartRequest req = new RecordStartRequest();
	    req.startingRecordID = startingRecordID;
	    
	    if ( timeout.length == 0 ) {
	        result = writeAndCheckResponse(req, rsp, BAND_TIMEOUT_ITERATIVE_SECS); // slow
	    } 
	    else {
		result = writeAndCheckResponse(req, rsp, timeout[0] );
	    }
	
	    if ( result == ErrorCode.NOERR && (recordInfo != null && recordInfo.length != 0) ) {
		recordInfo[0] = (RecordInfoResponse) rsp[0];
	    }
	}
	
	return result;
    }  
  
    /**
     * First asks for the record just before the wanted one. If the band reports exactly one record
     * from there, recordInfo comes back with count, id, timestamp and offset all set to 0.
     * Otherwise a second request asks for the wanted id itself. Example: starting id 50 sends 49
     * first; a count of 1 gives the empty result, and a count of 7 leads to a request for 50.
     */
    private ErrorCode hack_start_get_records( long startingRecordID, RecordInfoResponse[] recordInfo ) {
	Response2[] rsp 	    = new Response2[1];
        RecordStartRequest req      = new RecordStartRequest();
	long starting_id            = req.startingRecordID     = startingRecordID-1;
	ErrorCode result            = writeAndCheckResponse(req, rsp, BAND_TIMEOUT_ITERATIVE_SECS); // slow
	
        if ( result == ErrorCode.NOERR ) {
	    RecordInfoResponse info = (RecordInfoResponse)rsp[0];
	    
	    if ( info.recordCount == 1 ) {
		if ( recordInfo != null && recordInfo.length != 0 ) {
		    info.recordCount    = 0;
		    info.recordId       = info.timestamp = info.offsetFromGmtSeconds = 0;
		    recordInfo[0]       = (RecordInfoResponse)rsp[0];
		}
	    }
	    else {
		req.startingRecordID= starting_id+1;
		result              = writeAndCheckResponse(req, rsp, BAND_TIMEOUT_ITERATIVE_SECS );
		
		if ( result == ErrorCode.NOERR && recordInfo != null && recordInfo.length != 0 ) {
	            recordInfo[0] = (RecordInfoResponse) rsp[0];
		}
            }
	}
	
	return result;
    }
    
    /**
     * Turns any non-NOERR code into a SyncException carrying it, so multi-step sequences can use
     * one catch instead of checking each return.
     */
    private static void throw_if_err( ErrorCode err ) throws SyncException {
	if ( err != ErrorCode.NOERR ) {
	    log.error("Throwing "+err);
	    throw new SyncException(err);
	}
    }
    
    private static void throw_if( boolean flag, ErrorCode err ) throws SyncException {
	if ( flag ) {
	    log.error("Throwing "+err);
	    throw new SyncException(err);
	 }
    }
    
    /**
     * Progress shared across process_raw_bytes calls during one download. It holds the totals from
     * the start reply, the caller's cap, the running count of parsed records and the stream format
     * seen last.
     */
    private static class RecordReadState {
	String		serial;
	int		totalRecsAvail;
	long		firstRecordId;
	int		firstRecordTimestamp;
	int		firstRecordGmtOffset;
	/**
	 * The caller's limit. Together with totalRecsAvail, it caps how many records are parsed.
	 */
	long		maxRecordsReq;

	
	/**
	 *   Number of records "received"
	 */
	int		recRxCnt;
	
        SynchromeshStates.ProtocolVersion  streamType	= SynchromeshStates.ProtocolVersion.V1;
    }
    
    /**
     * Downloads records from starting_id and passes each one to how2notify. The start reply gives
     * the total and the first id. Next-record requests then repeat, each starting from the id the
     * previous reply named, until the reply's trailing token is not 254. Errors are thrown as
     * SyncException.
     */
    void getMultipleRecordsRaw( RecordListener how2notify, long starting_id, long total_recs_request, Timeout startTimeout, Timeout subTimeout ) throws SyncException {
	RecordReadState state       = new RecordReadState();
	// getDeviceSerialNumber runs a hello, which is answered from the cache when one exists.
	state.serial                = getDeviceSerialNumber(); 
	RecordInfoResponse[] rsp    = new RecordInfoResponse[1];
	
	throw_if_err( startGetRecords( starting_id, rsp, startTimeout ) );
	
	state.totalRecsAvail        = rsp[0].recordCount;
        state.firstRecordId         = rsp[0].recordId;
        state.firstRecordTimestamp  = rsp[0].timestamp;
	state.firstRecordGmtOffset  = rsp[0].offsetFromGmtSeconds;
	
	log.info("getMultipleRaw: asked for id %d got back %d and count %d, 1st timestamp %d\n", 
		    starting_id, state.firstRecordId, state.totalRecsAvail, state.firstRecordTimestamp);

	// A start reply with zero records ends the download with no callbacks.
	if ( state.totalRecsAvail == 0 ) {
	    // Nothing to do
	}
	else {

	    Response2[]         resp2 = new Response2[1];
	    NextRecordListRequest nxt = new NextRecordListRequest();
	    state.maxRecordsReq       = total_recs_request;
	    
	    // Computed from the cached hello and only logged. helloInfo must already have been set by
	    // an earlier successful hello, or this dereference fails.
	    Boolean v3Support		=  new FeatureSet(helloInfo.deviceProtocolVersion, helloInfo.pduBits).getNextRecordListV3();
	    log.debug("v3Support "+v3Support);
	    
	    nxt.startingRecordID        = state.firstRecordId;

	    boolean more_data = true;
            // When the first record is after id 1, two records are sent first with progress 0: a
            // synthetic epoch record with id two below the first and carrying its timestamp, then
            // a GMT offset record with the reported offset.
            if ( rsp[0].recordId > 1 ) {
		EpochRecord temp   = new EpochRecord();
		temp.epochTimestamp= rsp[0].timestamp;
		temp.recordId	  = rsp[0].recordId - 2;
		how2notify.notifyRecord(temp, 0, false);
		
		GmtOffsetRecord gof	  = new GmtOffsetRecord();
		gof.offsetFromGmtSecs	  = rsp[0].offsetFromGmtSeconds;
		how2notify.notifyRecord(gof, 0, false );
            }
	    
	    while (more_data) {
		
		how2notify.startReqRecords(nxt.startingRecordID);
		
		// Only the Modem transport retries. On an error other than NO_BANDS_FOUND or CANCEL, it
		// steps down to the next slower FSK and sends a hello at that speed. If the hello
		// succeeds, the loop restarts with the same startingRecordID. Any other failure, or having
		// no slower speed, throws.
		if ( channel.type() == DeviceTransport.TransportType.Modem ) {
		    ErrorCode result = writeAndCheckResponse( nxt, resp2, subTimeout );
		    if ( result != ErrorCode.NOERR ) {
			if ( result != ErrorCode.NO_BANDS_FOUND && result != ErrorCode.CANCEL ) {
			    Holder<Integer> fsk = new Holder<Integer>();

			    channel.ioctl(DeviceTransport.IOCTL_GET_NEXT_SLOWEST_DEVICE_FSK, fsk);
			    int nextFSK = fsk.get().intValue();

			    log.debug("getMultiple: Got error "+result+", nextFsk is "+nextFSK);

			    if ( nextFSK != -1 ) {
				log.warn("New temp FSK is: " + nextFSK);
				channel.ioctl(DeviceTransport.IOCTL_USE_DEVICE_FSK, nextFSK);
				// Example: stepping to index 2 records an ending speed of 3.
				endSpeed	= nextFSK+1;  // speeds are shifted, see 'hello' method

				// Do a hello again to make sure we're still talking
				HelloRequest helloReq	= new HelloRequest();
				Response2[] helloRsp	= new Response2[1];
				
				helloReq.hostProtocolVersion    = 13;
			    	// Tell the platform we are on.
			    	helloReq.platformIdentifier = platformType.getTypeByte();
		
				helloReq.hostReqBandMaxFSKFreq  = (byte)nextFSK;

				ErrorCode resultHello = writeAndCheckResponse( helloReq, helloRsp );
				
				log.debug("getMultiple: Got "+resultHello+" from stepping down speed");
				
				if(resultHello == ErrorCode.NOERR) {
				    // Hello succeeded so try to continue
				    continue;
				}
			    }
			    else {
				// Can't step down the fsk anymore
				log.debug("getMultiple: can't reduce speed further");
			    }
			}
			throw new SyncException( result );
		    }	
		}
		else {
		    // Other transports do not retry; any failure throws from here.
		    writeAndCheckResponseTh( nxt, resp2, subTimeout );
		}
		
		// If we get here, we have a comm that worked
		how2notify.hereComeRecords();
	
		NextRecordListResponse nextRecords = (NextRecordListResponse) resp2[0];
		
		// The next request starts from the id the band names. It is set before the payload is
		// parsed.
		nxt.startingRecordID               = nextRecords.nextRecordId;
		
		// The token byte sits at index header.len-5 in data. For example, header.len 200 puts it
		// at 195, and the bytes before it are parsed. A header shorter than 5 bytes, or a token
		// index past the array, throws BAD_CONTENT.
		int    tokenIndex   = nextRecords.header.len-4-1;
		throw_if( tokenIndex < 0 || tokenIndex >= nextRecords.data.length, ErrorCode.BAD_CONTENT );
		process_raw_bytes( state, nextRecords.data, tokenIndex, how2notify );
		int   token         = nextRecords.data[tokenIndex] & 0xff;
		
		// Token 254 means more records follow. Any other value ends the loop.
		more_data           = (token == 254);
	    }
	}
    }
    
    /**
     * Parses records from from[0..count) and notifies each one with a percentage. A first byte of
     * -4 (0xFC) marks the V3 layout, whose records start after that byte; any other first byte is
     * read as V1 from offset 0. Parsing stops at count, or when the running total reaches
     * min(maxRecordsReq, totalRecsAvail), so records past that cap are not parsed even if the
     * buffer holds them.
     */
    void process_raw_bytes( RecordReadState status, byte[] from, int count, RecordListener to ) throws SyncException {
 
        log.debug("hummm start");
	if (from[0] == -4 ) {
	    status.streamType		= SynchromeshStates.ProtocolVersion.V3;
	    int offset			= 1; // skip start_byte
	    
	    if ( status.recRxCnt == 0 && status.totalRecsAvail != 0 && status.serial.length() > 1024 ) {
                throw new AssertionError();
            }
	    
            from        = Arrays.copyOf( from, from.length+1 );
	
            // Example: maxRecordsReq 100 and totalRecsAvail 40 give a max of 40.
            int max     = (int)Math.min( status.maxRecordsReq, status.totalRecsAvail );

            while (offset < count && status.recRxCnt < max) {
                Record rec;
                log.debug("process_raw_bytes: offset = %d, count = %d max=%d dataSize=%d", offset, status.recRxCnt, max, count);
                try {
                    // An unsupported record raises UnsupportedOperationException, which is
                    // rethrown as BAD_CONTENT.
                    rec = Record.createFromByteArray(from, offset);
                }
                catch ( java.lang.UnsupportedOperationException x ) {
                    throw new SyncException( ErrorCode.BAD_CONTENT, x );
                }
                
		status.recRxCnt++;
		Log.i("do", "TRYTRY: " + this.getDeviceSerialNumber());
		Log.i("do", "TRYTRY33: " + this.getDeviceHardwareNumber());
	    	// The firmware string is fetched for every record. getDeviceFirmware runs a hello each
	    	// time, which is answered from the cache once one exists.
	    	String version = this.getDeviceFirmware();
	    	String firmware = version.replace(".", "");
		Log.i("do", "TRYTRY2: " + firmware);
		Log.i("do", "rec.getType: " + rec.getType());
	    	// On firmware 7.3 or later, summary records advance exactly 16 bytes here instead of
	    	// the size the record reports. Every other record type advances by getSize.
	    	if (!firmwareBefore730(version) && rec.getType(  )==Record.SUMMARY_REC) {
			offset += 16;
			} 
		else {
			offset += rec.getSize();
			}
				
                int pct = 0;
                if ( max != 0 ) {
		    // Example: the 10th record with a max of 40 gives 25. The clamp below keeps the value
		    // at 100 or less.
		    pct = status.recRxCnt*100/ max;
		}
		
		if ( pct > 100 ) {
		    pct	= 100;
		}
		    
                to.notifyRecord( rec, pct, false );
            }

	}	else {
	    // V1 layout: parsing starts at offset 0, with no start byte to skip.
	    status.streamType		= SynchromeshStates.ProtocolVersion.V1;
	    int offset			= 0;
	    
	    if ( status.recRxCnt == 0 && status.totalRecsAvail != 0 && status.serial.length() > 1024 ) {
                throw new AssertionError();
            }
	
            int max     = (int)Math.min( status.maxRecordsReq, status.totalRecsAvail );

            while (offset < count && status.recRxCnt < max) {
		Record rec;
		log.debug("process_raw_bytes: offset = %d, count = %d max=%d dataSize=%d", offset, status.recRxCnt, max, count);
                try {
                    rec = Record.createFromByteArray(from, offset);
                }
                catch ( java.lang.UnsupportedOperationException x ) {
                    throw new SyncException( ErrorCode.BAD_CONTENT, x );
                }

                status.recRxCnt++;
		Log.i("do", "TRYTRY: " + this.getDeviceSerialNumber());
		Log.i("do", "TRYTRY33: " + this.getDeviceHardwareNumber());
	    	String version = this.getDeviceFirmware();
	    	String firmware = version.replace(".", "");
		Log.i("do", "TRYTRY2: " + firmware);
		Log.i("do", "rec.getType: " + rec.getType());
		boolean before730 = firmwareBefore730(version);
          	// The first character of the version with its dots removed. It is "0" only when the
          	// major number starts with 0.
          	String firstDigit = firmware.substring(0, 1);
		// V1 summary records use their reported size only on firmware before 7.3 whose major
		// number does not start with 0. All other summary records, including those on 7.3 and
		// later, advance 16 bytes.
		if (rec.getType(  )==Record.SUMMARY_REC) {
			if (before730 && !firstDigit.equals("0")) {
				offset += rec.getSize();
			}
			else {
				Log.i("do", "TRYTRY2bis " + firstDigit);
				offset += 16;
			}
		}
		else {
			offset += rec.getSize();
		     }
			
                int pct = 0;
                if ( max != 0 ) {
		    pct = status.recRxCnt*100/ max;
		}
		
		if ( pct > 100 ) {
		    pct	= 100;
		}
		    
                to.notifyRecord( rec, pct, false );
            }
	}
    }
    
    /**
     *  Flash information block as reported by the band.
     */
    public static class FlashInfo {
	public byte	manufacturerCode;
	public byte	headPageOffset;
	public short   	pageHead;
	public short   	pageTail;
	public int      sectorCount;
	public int      sectorSize;
	public int     	auSize;
	public int     	writtenAuCount;
	public int     	availableAuCount;
	public int     	totalAuCount;
	public int      erasableSectorCount;
	public int      firstAvailableAu;
	public long     nextRecordId;
	
	/**
	 * Zeroes every field, so values missing from the short reply form read as 0.
	 */
	void reset() {
	    headPageOffset	= 0;
	    manufacturerCode	= 0;
	    pageTail		= 0;
	    pageHead		= 0;
	    availableAuCount	= 0;
	    writtenAuCount	= 0;
	    auSize		= 0;
	    sectorSize		= 0;
	    sectorCount		= 0;
	    erasableSectorCount	= 0;
	    firstAvailableAu	= 0;
	    totalAuCount	= 0;
	    nextRecordId	= 0;
	}
    }
 
    /**
     * Fills flashInfo from the band; a null flashInfo gives PARAM_ERR. Uses the unscaled 15-second
     * timeout.
     */
    public ErrorCode getFlashInfo( FlashInfo flashInfo	) {
	
	ErrorCode   result = ErrorCode.NOERR;
	
	if ( flashInfo == null ) {
	    result	= ErrorCode.PARAM_ERR;
	}
	else {
	    AbRequest req = AbRequest.getRequest(AbPacket.AB_GET_FLASH_INFO);
	    Response2[] rsp2 = new Response2[1];
	    result = writeAndCheckResponse(req, rsp2, BAND_TIMEOUT_ITERATIVE_SECS);
	    
	    if (result == ErrorCode.NOERR) {
		FlashInfoResponse flashInfoResponse = (FlashInfoResponse) rsp2[0];
		
		flashInfo.reset();
		flashInfo.manufacturerCode  = flashInfoResponse.manufacturerCode;
		flashInfo.sectorCount	    = flashInfoResponse.sectorCount;
		flashInfo.sectorSize	    = flashInfoResponse.sectorSize;
		flashInfo.auSize	    = flashInfoResponse.auSize;
		flashInfo.writtenAuCount    = flashInfoResponse.writtenAuCount;
		flashInfo.availableAuCount  = flashInfoResponse.availableAuCount;
		flashInfo.totalAuCount	    = flashInfoResponse.totalAuCount;
		flashInfo.firstAvailableAu  = flashInfoResponse.firstAvailableAu;
                flashInfo.erasableSectorCount
                                            = flashInfoResponse.erasableSectorCount;
                
		// Page head, page tail, next record id and head page offset are present only in replies at
		// least getMinLen long. Shorter replies leave them at 0 from reset.
		if ( flashInfoResponse.header.len >= FlashInfoResponse.getMinLen() ) {
                    flashInfo.pageHead      = flashInfoResponse.pageHead;
                    flashInfo.pageTail      = flashInfoResponse.pageTail;
		    flashInfo.nextRecordId  = flashInfoResponse.nextRecordId;
		    flashInfo.headPageOffset= flashInfoResponse.headPageOffset;
		}    
            }
	}
	
	return result;
    }
	
    // ******************
    //  read device memory
    // ******************
    ErrorCode readDeviceMemory(int address, int readLen, byte[] rxed) {
	// Defaults to primary flash.
	return readDeviceMemory( address, readLen, rxed, true );
    }
    
    /**
     * Reads readLen bytes starting at address into rxed from index 0, in requests of at most 252
     * bytes, advancing the address and offset after each one. The first failure stops the loop and
     * is returned, leaving rxed partly filled. rxed must hold readLen bytes.
     */
    ErrorCode readDeviceMemory(int address	/* start address                                        */, 
			       int readLen	/* requested number of bytes                            */, 
			       byte[] rxed	/* array to receive bytes                               */, 
			       boolean primary	/* if true access primary flash, else secondary         */) {

	ErrorCode result = ErrorCode.NOERR;
	if (rxed == null) {
	    result = ErrorCode.PARAM_ERR;
	}
	else {
	    ReadMemoryRequest req = new ReadMemoryRequest();
	    Response2[] rsp = new Response2[1];
	    // where 1 selects primary flash and 2 secondary.
	    req.where = ( primary )? (byte) 1: (byte) 2;

	    int rxOffset = 0;

	    while (readLen > 0 && result == ErrorCode.NOERR) {
		req.address = address;
		// Example: 1008 bytes take four 252-byte requests; 300 bytes take 252 and then 48.
		int readChunkSize = ((readLen > 252) ? 252 : readLen);
		req.readLen = (byte) readChunkSize;
		result = writeAndCheckResponse( req, rsp );
		if (result == ErrorCode.NOERR) {
		    RawDataRequest headerResponse = (RawDataRequest) rsp[0];
		    // The length is read back as unsigned, so 252, which is negative as a signed byte,
		    // still copies correctly.
		    int readLenInt = 0xff & req.readLen;
		    
		    System.arraycopy(headerResponse.data, 0, rxed, rxOffset, readLenInt);

		    readLen -= readLenInt;
		    address += readLenInt;
		    rxOffset += readLenInt;
		}
	    }
	}

	return result;
    }
    
    ErrorCode writeDeviceMemory(int address, int writeLen, byte[] txed) {
	return writeDeviceMemory( address, writeLen, txed, true );
    }
    
    /**
     * Writes in chunks of at most 246 bytes, each with a fixed, unscaled 120-second timeout. For
     * example, 500 bytes go as 246, 246 and 8. The first failed chunk stops the loop.
     */
    ErrorCode writeDeviceMemory(int address			/* start address                                              */, 
			int writeLen			/* requested number of bytes                                  */, 
			byte[] txed			/* array of bytes to transmit                                 */, 
			boolean primary	/* if using primary flash (vs. secondary)                     */) {
	
	ErrorCode result = ErrorCode.NOERR;
	if (txed == null) {
	    result = ErrorCode.PARAM_ERR;
	}
	else {
	    FlashWriteRequest req = new FlashWriteRequest();
	    Response2[] rsp = new Response2[1];
	    req.where = ( primary )? (byte) 1: (byte) 2;

	    int rxOffset = 0;

	    while (writeLen > 0 && result == ErrorCode.NOERR) {
		req.address = address;
		int writeChunkSize = ((writeLen > 246) ? 246 : writeLen);
		req.writeLen = (byte) writeChunkSize;
		// chunk length is carried as an unsigned byte
		int writeLenInt = 0xff & req.writeLen;
		System.arraycopy(txed, rxOffset, req.data, 0, writeLenInt);
		result = writeAndCheckResponse( req, rsp, 120 );
		if (result == ErrorCode.NOERR) {
		    writeLen -= writeLenInt;
		    address += writeLenInt;
		    rxOffset += writeLenInt;
		}
	    }
	}

	return result;
    }
    
    /**
     * Reads register regNum into out[0]; a null out gives PARAM_ERR. Uses the first Timeout if one
     * is given, otherwise 1 second.
     */
    public ErrorCode getControlRegister(byte regNum, int[] out, Timeout... timeouts) {
	ErrorCode result = null;
	
	if ( out == null ) {
	    result	= ErrorCode.PARAM_ERR;
	}
	else {
	    Response2[] rsp = new Response2[1];
	    GetControlRegRequest req = new GetControlRegRequest();
	    req.regNum = regNum;
	    if ( timeouts.length == 0 ) {
		result = writeAndCheckResponse(req, rsp);
	    }
	    else {
		Timeout timeout = timeouts[0];
		result = writeAndCheckResponse(req, rsp, timeout);
	    }
	    if (result == ErrorCode.NOERR) {
                log.error("get control reg OK");
		ValueResponse valueResponse = (ValueResponse) rsp[0];
		out[0] = valueResponse.value;
	    }
            else {
                log.error("get control reg error: " + result.toString());
            }
	}

	return result;
    }
    
    /**
     * Passes an int timeout, so the int overload below is chosen and the 1 second is not scaled.
     */
    public ErrorCode setControlRegister( int regNum, int regVal ) {
	return setControlRegister(regNum, regVal, null, BAND_TIMEOUT_NORMAL_SECS);
    }
    
    public ErrorCode setControlRegister( int regNum, int regVal, int[] oldReg, Timeout... timeout ) {
	// A supplied Timeout is resolved through timeout(), so its scaler applies. Otherwise the
	// timeout is 1 second.
	return setControlRegister( regNum, regVal, oldReg, ( timeout.length > 0 )? timeout[0].timeout(): BAND_TIMEOUT_NORMAL_SECS );
    }
    
    /**
     * Writes regVal to regNum. When oldReg is non-null and non-empty, oldReg[0] receives the
     * previous value the band returns.
     */
    ErrorCode setControlRegister( int regNum, int regVal, int[] oldReg, int timeout ) {
	
	Response2[] rsp 	= new Response2[1];
	RegisterWriteRequest req= new RegisterWriteRequest();
	req.regNum		= regNum;
	req.newValue		= regVal;
	ErrorCode result	= writeAndCheckResponse(req, rsp, timeout);

	if (result == ErrorCode.NOERR && oldReg != null && oldReg.length != 0) {
	    oldReg[0] = ((Int16ValueResponse) rsp[0]).oldValue;
	}

	return result;
    }

    /**
     * int timeouts are wrapped in a Timeout, so the scaler applies here, unlike the int
     * setControlRegister path.
     */
    public ErrorCode writeCommandReg(DataPacket data, int...  timeouts) {
	return writeCommandReg( data, new Timeout( timeouts.length != 0? timeouts[0]: BAND_TIMEOUT_NORMAL_SECS ) );
    }
    
    public ErrorCode writeCommandReg16( int regType, int data, int... timeouts ) {
	return writeCommandReg16( regType, data, new Timeout( timeouts.length != 0? timeouts[0]: BAND_TIMEOUT_NORMAL_SECS ) );
    }
    
    public ErrorCode writeCommandReg32( int regType, int data, int... timeouts ) {
	return writeCommandReg32( regType, data, new Timeout( timeouts.length != 0? timeouts[0]: BAND_TIMEOUT_NORMAL_SECS ) );
    }
     
    /**
     * Gives a result at two levels. A transport or protocol failure is returned as is. Otherwise
     * the status inside the StatusResponse2 is mapped to an ErrorCode, so a refusal on the band
     * side is also reported.
     */
    public ErrorCode writeCommandReg( DataPacket data, Timeout timeout ) {
	ErrorCode result	= ErrorCode.NOERR;
	RegistrationMessage req	= new RegistrationMessage( data );
	Response2[] rsp		= new Response2[1];
	result			= writeAndCheckResponse(req, rsp, timeout);
	return result == ErrorCode.NOERR? ErrorCode.getErrorFromCode( (( StatusResponse2) rsp[0]).status ): result;
    }
    
    /**
     * Wraps data as ShortData under id regType before sending.
     */
    ErrorCode writeCommandReg16( int regType, int data, Timeout timeout ) {
	DataPacket dataPacket = new DataPacket();
	dataPacket.id	      = regType;
	dataPacket.data	      = new ShortData( data );
	return writeCommandReg( dataPacket, timeout );
    }
    
    /**
     * Same as the 16-bit form, but the data is wrapped as IntData.
     */
    ErrorCode writeCommandReg32( int regType, int data, Timeout timeout) {
	DataPacket dataPacket = new DataPacket();
	dataPacket.id	      = regType;
	dataPacket.data	      = new IntData( data );
	return writeCommandReg( dataPacket, timeout );
    }
    
    public ErrorCode writeCommandRegStr( int regType, String data, Timeout... timeouts ) {
	// A null string counts as too long, so both null and strings over 15 characters return
	// PARAM_ERR without sending. The bytes come from the platform default charset.
	int len = ( data != null )? data.length(): Integer.MAX_VALUE;
	if ( len > 15 ) {
	    // Return param error
	    return ErrorCode.PARAM_ERR;
	} 
	else {
	    DataPacket dataPacket = new DataPacket();
	    dataPacket.id	  = regType;
	    dataPacket.data	  = new RawData( data.getBytes() );
	    // Uses timeouts[0], so a Timeout must be passed.
	    return writeCommandReg( dataPacket, timeouts[0] );
	}
    }
    
    // *********************
    //  Record manipulation
    // *********************

    ErrorCode markRecordingDeleted( long  recordingNumber, Timeout... timeouts) {
	Response2[] rsp = new Response2[1];
	// Mark for deletion
	AppendRecordRequest req  = new AppendRecordRequest();
	// Deletion is sent as an appended host-note record of sub-subtype 1 carrying the recording
	// number. The long is truncated to int.
	HostNoteRecord host_note = new HostNoteRecord();
	host_note.subSubType	 = 1;
	host_note.setInt((int) recordingNumber, 0);
	req.record		 = host_note;
	
	return timeouts.length > 0 ? writeAndCheckResponse(req, rsp, timeouts[0]) : writeAndCheckResponse(req, rsp );
    }

    
    // **********************************
    //  Alert configuration. See AlertConfig
    // **********************************
    
    ErrorCode sendAlertConfig( AlertConfig config, Timeout... timeout ) {
	// Copies the AlertConfig fields one by one into the alarm settings packet. Timeouts after the
	// first are ignored.
	AlarmSettingsPacket pkt = new AlarmSettingsPacket();
	Response2[] rsp 		= new Response2[1];
	
	pkt.data.type		        = config.type;
	pkt.data.dayMask		    = config.dayMask;
	pkt.data.startTimeMins		= config.startTimeMins;
	pkt.data.stopTimeMins		= config.stopTimeMins;
	pkt.data.durationMins		= config.durationMins;
	pkt.data.threshold		    = config.threshold;
	
	return timeout.length > 0 ? writeAndCheckResponse( pkt, rsp, timeout[0] ): writeAndCheckResponse( pkt, rsp );
    }
    
    // **************************************
    //  Goal configuration. See GoalConfig.
    // **************************************
    ErrorCode sendGoalConfig( GoalConfig config, Timeout... timeout ) {
	// Copies the goal window and its three thresholds one by one into the goal settings request.
	GoalSettingsRequest pkt = new GoalSettingsRequest();
	Response2[] rsp 		= new Response2[1];
	
	pkt.data.type		        = config.type;
	pkt.data.startTimeMins		= config.startTimeMins;
	pkt.data.stopTimeMins		= config.stopTimeMins;
	pkt.data.yellowFlashThreshold	= config.yellowFlashThreshold;
	pkt.data.greenFlashThreshold	= config.greenFlashThreshold;
	pkt.data.greenSolidThreshold	= config.greenSolidThreshold;
	
	return timeout.length > 0 ? writeAndCheckResponse( pkt, rsp, timeout[0] ): writeAndCheckResponse( pkt, rsp );
    }
    
    ErrorCode sendSleepGoal( int goal, Timeout... timeout ) {
	SleepSummaryRequest pkt = new SleepSummaryRequest();
	Response2[] rsp		= new Response2[1];

	// The goal is cast to a short, so values above 32767 wrap.
	pkt.totalSleepMinutes   = (short)goal;
	
	return timeout.length > 0? writeAndCheckResponse( pkt, rsp, timeout[0] ): writeAndCheckResponse( pkt, rsp );
    }

    // **********************************
    //  Smart (fuzzy) alert configuration. See SmartAlert
    // **********************************
    ErrorCode sendSmartAlarmConfig( SmartAlert alert, Timeout... timeout ) {
	// Sends one alert window using the single-alert request.
	SingleSmartAlertRequest alertRequest	 = new SingleSmartAlertRequest();
	Response2[] rsp 			 = new Response2[1];
	
	alertRequest.data.startTimeMins		 = alert.startTimeMins;
	alertRequest.data.stopTimeMins 		 = alert.stopTimeMins;
	alertRequest.data.dayMask   		 = alert.dayMask;
	
	return  timeout.length > 0 ? writeAndCheckResponse( alertRequest, rsp, timeout[0] ): writeAndCheckResponse( alertRequest, rsp );
    }

    /**
     * Packs the alarms into one request and falls back to the single-alert form if that fails.
     */
    ErrorCode sendSmartAlarmConfig( AlarmList alerts, Timeout... timeout ) {
	SmartAlertsRequest alertRequest	 = new SmartAlertsRequest();
	Response2[] rsp 			     = new Response2[1];
	int entries				             = 0;
	
	// Scans until the end of the list or the first null entry. Only enabled, in-use, window-type
	// alarms are packed, in list order.
	for ( int e=0; e < alerts.size(); ++e ) {
	    SmartAlarm alarm = alerts.get( e );
	    
	    if ( alarm == null )
		break;
	    
	    if ( alarm.enabled && alarm.inUse && alarm.type() == SmartAlarm.ALARM_TYPE_WINDOW ) {
		// The window ends at stopTimeMins and starts windowMins earlier, wrapping past midnight.
		// Stop 30 with window 45 gives -15, which is stored as 1425.
		int startTimeMins  = alarm.stopTimeMins - alarm.win.windowMins;
		startTimeMins	   = (startTimeMins >= 0)? startTimeMins: (1440+startTimeMins); 
		
		alertRequest.data[entries  ] = new SmartAlert();
		alertRequest.data[entries  ].dayMask	  = (byte)alarm.dayMask;
		alertRequest.data[entries  ].startTimeMins= startTimeMins;
		alertRequest.data[entries++].stopTimeMins = alarm.stopTimeMins;
	    }
	}

	ErrorCode result		   = (timeout.length>0)? writeAndCheckResponse( alertRequest, rsp, timeout[0] ): writeAndCheckResponse( alertRequest, rsp );
	
	// On failure, the first packed alert, or an empty SmartAlert if none was packed, is sent
	// through the single-alert request without the caller's timeout.
	if ( result != ErrorCode.NOERR ) {
	    if ( alertRequest.data[0] != null )
	        result			= sendSmartAlarmConfig( alertRequest.data[0] );
	    else 
		result			= sendSmartAlarmConfig( new SmartAlert() );
	}
	
	return result;
    }

    // **********************************
    //  Nap config
    // **********************************
    ErrorCode sendFullpowerNapConfig( NapConfig config, Timeout... timeout ) {
	// Copies the default and maximum durations, in seconds, into the request.
	DurationLimitsRequest pkt = new DurationLimitsRequest();
	Response2[] rsp 		= new Response2[1];
	
	pkt.data.defaultDurationSecs	= config.defaultDurationSecs;
	pkt.data.maxDurationSecs	    = config.maxDurationSecs;
	
	return timeout.length > 0 ? writeAndCheckResponse( pkt, rsp, timeout[0] ): writeAndCheckResponse( pkt, rsp );
    }
    
    // *********************************
    //  Calibration
    // *********************************

    // Sends a brand new cal table to the Band
    ErrorCode sendCalibrationTable( int timestamp, StepCalibrator cal, Timeout... timeout ) {
        // Sends the calibration entries in as many CalTablePacket requests as needed, followed by
        // a terminating row of 255, the running sum, 0 and the entry count.
        Response2[] rsp       = new Response2[1];
        CalTablePacket req    = new CalTablePacket();
        int nblocks           = cal.getTableEntries();
        
        req.timestamp = timestamp;
        //  +1 so that we write a terminating entry at the end
        int entries   = nblocks + 1;
        int i         = 0;
        // sum adds up minCadence, distance per step and calories per step for every entry, and is
        // sent in the terminating row.
        int sum       = 0;
        int entrySum  = 0;
        
        while (i < entries) {
            StepParams b;
            if ( i < nblocks ) {
                b        = cal.getStepCalibrationEntry(i);
                entrySum = b.getMinCadence() + b.getDistancePerStep() + b.getCaloriesPerStep();
                sum     += entrySum;
            }
            else {
                // The terminating row is built only after every real entry has been placed.
                b   = new StepCalibrationRow((byte) 255, (short) sum, (byte) 0, (byte) nblocks);
                log.warn("caltable: FINISH sum = %d (entries:%d)", sum, nblocks);
            }
            
            // the packet is full when the entry can't be added
            boolean packetFull = !req.serializeCalEntry(b);
            // An entry that does not fit is not counted yet: its sum is taken back and i stays the
            // same, so the entry is retried, and summed again, in the next packet.
            if ( packetFull && i < nblocks )
                sum -= entrySum;
            
            // While entries still fit, the same packet keeps filling.
            if ( !packetFull && i < nblocks ) {
                i++;
                continue;
            }

            ErrorCode result;
            if ( timeout.length > 0 ) {
                result = writeAndCheckResponse(req, rsp, timeout[0] ); 
            }
            else {
                // The default is an unscaled 1-second timeout.
                result = writeAndCheckResponse(req, rsp, 1); // fast
            }
            // Returns on an error, or once the packet holding the terminating row has been sent.
            // If the terminator itself did not fit, the full packet is sent and the terminator
            // goes into a new one. Example: with room for two entries per packet and three
            // entries, packet 1 holds entries 0 and 1, and packet 2 holds entry 2 and the
            // terminator.
            if (result != ErrorCode.NOERR || ( i >= nblocks && !packetFull ) ) {
                log.warn("sendCalibrationTable: response = %d (cal entries:%d)", result.getCode(), nblocks);
                return result;
            }

            log.warn("sendCalibrationTable: creating new request");
            req = new CalTablePacket();
        }
        return ErrorCode.NOERR;
    }

    // Reads the cal table off the band
    ErrorCode getCalibrationTable(StrideTable calTable, Timeout... timeout)   {
        // Reads entries into calTable one reply at a time until the band answers with a NAK whose
        // error code is 2. That ends the read with NOERR; any other failure is returned.
        if (calTable == null) {
            return ErrorCode.PARAM_ERR;
        }

        GetCalTableRequest req = new GetCalTableRequest();
        Response2[] rsp = new Response2[1];
        boolean done = false;
        while (!done) {
            ErrorCode result;
            if (timeout.length > 0)  {
                result = writeAndCheckResponse(req, rsp, timeout[0] );
            }
            else {
                result = writeAndCheckResponse(req, rsp);
            }
            if (result == ErrorCode.NOERR) {
                CalTableResponse resp   = (CalTableResponse) rsp[0];
                int  ix = 0;
                boolean iterate = true;
                while (iterate) { 
                    calTable.timestamp = resp.timestamp;
                    // Entries are unpacked until deSerializeCalEntry returns null. Each one
                    // advances req.startIndex, so the next request continues from the following
                    // index.
                    StepCalibrationRow b = resp.deSerializeCalEntry(ix++);
                    iterate = b != null;
                    if (iterate) {
                        // calTable.entry must have room for every index the band returns.
                        // entryCount is only incremented, never reset, so it adds to whatever
                        // calTable already held.
                        calTable.entry[req.startIndex] = b;
                        req.startIndex++;
                        ++calTable.entryCount;
                    }
                }
                continue;
            }
            if ( result != ErrorCode.NAK || ((NakResponse)rsp[0]).errorCode != 2 ) {
                return result;
            }
            log.debug("got special NAK form cal table, return NOERR");
            done = true;
        }
        return ErrorCode.NOERR;
    }

    // **********************************
    //  Location storing
    // **********************************

    ErrorCode storeLocation( double lat, double lon, double alt, Timeout... timeout ) {
	// Appends a location record with latitude and longitude in hundredths of a degree and altitude
	// in tens of meters. The initial 0xffff and 0xff values are what gets sent when the range
	// check is false.
	Response2[] rsp = new Response2[1];
	AppendRecordRequest req = new AppendRecordRequest();
		
	LocationRecord2 locationRecord = new LocationRecord2();
	req.record	       = locationRecord;
	
	// Fill in the locationRecord record
	int latCentiDegs   = 0xffff & 0xffff;
	int lonCentiDegs   = 0xffff & 0xffff;
	int altDecaMeters  = 0xff & 255;
	
	if ( Math.abs(lat) <= 90. || Math.abs(lon) <= 360. ) {
	    // Rounds half away from zero, then keeps the low 16 bits: 12.345 gives 1235, and -45.678
	    // gives -4568, stored as 60968.
	    latCentiDegs   = 0xffff & (int)(lat*100. + ((lat > 0.)? 0.5: -0.5));
	    lonCentiDegs   = 0xffff & (int)(lon*100. + ((lon > 0.)? 0.5: -0.5)); 
	    // Altitude is limited to 0 to 2550 m before being stored: 3000 m gives 255, and -50 m
	    // gives 0.
	    altDecaMeters  = (0xff  & (int)(Math.max( Math.min(alt/10., 255.), 0. )));
	}
	
	locationRecord.latCentiDegs  = latCentiDegs;
	locationRecord.lonCentiDegs  = lonCentiDegs;
	locationRecord.altDecaMeters = altDecaMeters;
	
	return timeout.length == 0 ? writeAndCheckResponse(req, rsp): writeAndCheckResponse(req, rsp, timeout[0] );
    }

    /**
     * Sends the given totals unchanged. A failure is logged and returned.
     */
    ErrorCode restoreTodayData( DailyTotals newData, Timeout... timeout ) {
	Response2[] rsp			= new Response2[1];
	RestoreTodayDataRequest pkt	= new RestoreTodayDataRequest();
	
	pkt.data			= newData;
	
	ErrorCode result		= timeout.length == 0 ? writeAndCheckResponse(pkt, rsp) : writeAndCheckResponse(pkt, rsp, timeout[0] );

	if ( result != ErrorCode.NOERR )
	    log.error( "error "+result+" trying to restore daily summary totals to device" );

	return result;
    }
    
    /**
     * Tells the band when the next offset change happens, what the new offset is, and whether it
     * will be DST.
     */
    ErrorCode setNextDstChange( DstState state, Timeout... timeout ) {
	Response2[] rsp 	= new Response2[1];
	
	DstRequest pkt		= new DstRequest();
	
	pkt.nextTimeChangeEpoch			= state.tEpoch;
	pkt.newOffsetFromGmtSeconds		= state.gmtOffset;
	pkt.willBeDst				        = state.willBeDst;
	
	ErrorCode result	= timeout.length == 0 ? writeAndCheckResponse(pkt, rsp) : writeAndCheckResponse(pkt, rsp, timeout[0] );
	
	if ( result != ErrorCode.NOERR )
	    log.error("error "+result+" trying to setNextDstChange");

	return result;
    }

    // ************************
    //  Hardware Personalities
    // ************************

    void sendHardwarePersonality(int serialNumber, byte[] personalityData) throws SyncException {
	    // Throws SyncException on any failure and uses the default 1-second timeout.
	    Response2[] rsp = new Response2[1];
	    PersonalityRequest req = new PersonalityRequest(serialNumber, personalityData);
	    writeAndCheckResponseTh(req, rsp, new Timeout() );
    }

	
    // ***************
    //  Monitor mode
    // ***************

    ErrorCode enterMonitor() {
	// Monitor ioctl codes used here: 1 enters monitor mode, 2 pings and 3 reboots.
	MonitorIoctlRequest req	    = new MonitorIoctlRequest();
	Response2[]         rsp     = new Response2[1];
	req.code		    = 1;
	return writeAndCheckResponse( req, rsp );
    }

    ErrorCode pingMonitor() { return pingMonitor( 0, null ); }
    
    /**
     * If dataOut is given with a non-zero dataInLen, up to min(dataInLen, header.len) reply bytes
     * are copied into it.
     */
    ErrorCode pingMonitor( int dataInLen, byte[] dataOut ) {
        MonitorIoctlRequest req	= new MonitorIoctlRequest();
	Response2[]         rsp		= new Response2[1];
	req.code			        = 2;
	ErrorCode result		= writeAndCheckResponse( req, rsp );
	
	if ( result == ErrorCode.NOERR && dataInLen != 0 && dataOut != null ) {
	    MonControlRequest resp= (MonControlRequest)rsp[0];
	    System.arraycopy( resp.data, 0, dataOut, 0, Math.min( dataInLen, resp.header.len ) );
	}
	
	return result;
    }
    
    /**
     * Largest data block per monitor exchange, the same 252 cap applied in monitorDataExchange.
     */
    final int monitorDataXferSize() {
	return 252;
    }
    
    /**
     * Number of bytes to copy from a reply: the reported length, limited by both arrays and never
     * negative. len 10 with src 252 and dst 8 gives 8; len -3 gives 0.
     */
    private static int replyCopyLen( int len, byte[] src, byte[] dst ) {
	return Math.max( 0, Math.min( len, Math.min( src.length, dst.length ) ) );
    }
    
    /**
     * txed[0] holds the requested send length on entry and the length actually sent on return;
     * rxed[0] receives the reply length. Both are 0 after a failure. At most 252 bytes are sent.
     */
    ErrorCode monitorDataExchange( int[] txed, 
				   byte[] dataIn, 
				   int[] rxed, 
				   byte[] dataOut ) {

	MonitorDataRequest req = new MonitorDataRequest();
	Response2[]	 rsp = new Response2[1];

	int txLen = Math.min(txed[0], 252);
	req.header.len = txLen;

	System.arraycopy(dataIn, 0, req.data, 0, txLen);
	
	ErrorCode result = writeAndCheckResponse( req, rsp, BAND_MONITOR_TIMEOUT_ITERATIVE_SECS );
	
	if (result != ErrorCode.NOERR) {
	    rxed[0] = 0;
	    txed[0] = 0;
	}    
	else {
	    DataBlockResponse2 resp = (DataBlockResponse2) rsp[0];
	    int rxLen = replyCopyLen( resp.header.len, resp.data, dataOut );
	    System.arraycopy( resp.data, 0, dataOut, 0, rxLen );
	    rxed[0] = rxLen;
	    txed[0] = txLen;
	}
	
	return result;
    }
    
    /**
     * Uses the default 120-second debug timeout.
     */
    public ErrorCode monitorDirectCommand( int cmd, byte[] dataIn, byte[] dataOut, byte[] replyLen ) {
	return monitorDirectCommand( cmd, dataIn, dataOut, replyLen, BAND_TIMEOUT_DEBUG_SECS );
    }
    
    /**
     * Sends command cmd with dataIn as its payload and copies the reply into dataOut, with the
     * copied length in replyLen[0] as a byte. replyLen[0] is 0 after a failure. A null or empty
     * dataOut or replyLen gives PARAM_ERR.
     */
    ErrorCode monitorDirectCommand( int cmd, byte[] dataIn, byte[] dataOut, byte[] replyLen, int timeout ) {
	if ( dataOut == null )	
	    return ErrorCode.PARAM_ERR;
	
	if ( replyLen == null )
	    return ErrorCode.PARAM_ERR;
	
	ErrorCode result	 = ErrorCode.NOERR;
	MonitorDirectCommandRequest req = new MonitorDirectCommandRequest();
	Response2[]	 rsp = new Response2[1];
	
	if ( dataOut == null || dataOut.length == 0 || replyLen == null || replyLen.length == 0 )
	    result = ErrorCode.PARAM_ERR;
	else {
	    
	    req.commandId    = cmd;
	    // The header length is the payload length plus one.
	    req.header.len   = dataIn.length + 1;
	    
	    if ( dataIn != null )
		System.arraycopy( dataIn, 0, req.commandData, 0, dataIn.length );
	    
	    android.util.Log.d("BRAND_PDU_CMD_ID ", Integer.toString(req.commandId));
	    android.util.Log.d("BRAND_PDU_HEADER ", Integer.toString(req.header.len));
	    
	    // write it to band
	    result		= writeAndCheckResponse ( req, rsp, timeout );
	    
	    if ( result == ErrorCode.NOERR ) {
		ShortDataResponse resp	= (ShortDataResponse)rsp[0];
		int respLen		= replyCopyLen( resp.header.len, resp.responseData, dataOut );
		System.arraycopy( resp.responseData, 0, dataOut, 0, respLen   );
		replyLen[0]		= (byte)respLen;
	    }
	    else
		replyLen[0] = 0;
	}
	
	return result;
    }
    
    public ErrorCode monitorDirectCommand_serialisation( int cmd, byte[] dataIn, byte[] dataOut, byte[] replyLen ) {
	return monitorDirectCommand_serialisation( cmd, dataIn, dataOut, replyLen, BAND_TIMEOUT_DEBUG_SECS );
    }
    
    /**
     * Same exchange as monitorDirectCommand without the platform log lines. The production write
     * commands below use this form.
     */
    ErrorCode monitorDirectCommand_serialisation( int cmd, byte[] dataIn, byte[] dataOut, byte[] replyLen, int timeout ) {
	if ( dataOut == null )	
	    return ErrorCode.PARAM_ERR;
	
	if ( replyLen == null )
	    return ErrorCode.PARAM_ERR;
	
	ErrorCode result	 = ErrorCode.NOERR;
	MonitorDirectCommandRequest req = new MonitorDirectCommandRequest();
	Response2[]	 rsp = new Response2[1];
	
	if ( dataOut == null || dataOut.length == 0 || replyLen == null || replyLen.length == 0 )
	    result = ErrorCode.PARAM_ERR;
	else {
	    
	    req.commandId    = cmd;
	    req.header.len   = dataIn.length + 1;
	    
	    if ( dataIn != null )
		System.arraycopy( dataIn, 0, req.commandData, 0, dataIn.length );
	    
	    // write it to band
	    result		= writeAndCheckResponse ( req, rsp, timeout );
	    
	    if ( result == ErrorCode.NOERR ) {
		ShortDataResponse resp	= (ShortDataResponse)rsp[0];
		int respLen		= replyCopyLen( resp.header.len, resp.responseData, dataOut );
		System.arraycopy( resp.responseData, 0, dataOut, 0, respLen   );
		replyLen[0]		= (byte)respLen;
	    }
	    else
		replyLen[0] = 0;
	}
	
	return result;
    }

    ErrorCode monitorReboot() {
	MonitorIoctlRequest req	= new MonitorIoctlRequest();
	Response2[]         rsp	= new Response2[1];
	req.code		        = 3;
	return writeAndCheckResponse( req, rsp );
    }

    /**
     * Reads one production field with direct command dircom_id and four zero argument bytes. Byte
     * 0 of the reply marks whether the field is set: 0 gives UN_INIT_ERR. size 1 takes byte 1 as
     * unsigned; size 2 takes bytes 1 and 2 big-endian; any other size throws AssertionError. out
     * is set only on success.
     */
    private ErrorCode readProductionInfoField( int dircom_id, int size, Holder<Integer> out ) {
	ErrorCode result    = ErrorCode.NOERR;
	byte[]	dataIn	    = new byte[4];

	byte[] dataOut	    = new byte[8];
	byte[] replyLen	    = new byte[1];
	// replyLen starts at the buffer size, but monitorDirectCommand overwrites it with the number
	// of bytes copied.
	replyLen[0]	    = (byte)dataOut.length;

	result = monitorDirectCommand( dircom_id, dataIn, dataOut, replyLen );

	if ( result != ErrorCode.NOERR ) {
	    log.error("readProductionInfoField failed with error "+result);
	}
	else if ( dataOut[0] == 0 ) {
	    // Succeeded, but the value is 0. This implies the data is not initialized.
	    result  = ErrorCode.UN_INIT_ERR;
	}
	else if ( size == 1 ) {
	    out.set(0xff&(int)dataOut[1]);
	}
	else if ( size == 2 ) {
	    out.set(BinaryUtils.bytesToInt16BE( dataOut, 1 ));
	}
	else {
	    throw new AssertionError();
	}

	return result;
    }

    /**
     *   Read the complete Production Date
     *
     *   Note: this method may return UN_INIT_ERR, which is more or less a return
     *		NO_DATA
     */
    public ErrorCode readProductionDate( int[] dates ) {
	ErrorCode result    = ErrorCode.NOERR;
	byte[]	dataIn	    = new byte[4];
	byte[] dataOut	    = new byte[8];
	byte[] replyLen	    = new byte[1];
	replyLen[0]	    = (byte)dataOut.length;

	// Direct command 10 returns three 16-bit big-endian values after the status byte: bytes 1-2,
	// 3-4 and 5-6.
	result = monitorDirectCommand( 10, dataIn, dataOut, replyLen );

	if ( result != ErrorCode.NOERR ) {
	    log.error("readProductionDate failed with error "+result);
	}
	else if ( dataOut[0] == 0 ) {
	    // Succeeded, but the value is 0. This implies the data is not initialized.
	    result  = ErrorCode.UN_INIT_ERR;
	}
	else {
	    int repair_date	    = BinaryUtils.bytesToInt16BE( dataOut, 1 );
	    int assembly_date       = BinaryUtils.bytesToInt16BE( dataOut, 3 );

	    // Output order is reversed from the reply: dates[0] from bytes 5-6, dates[1] the assembly
	    // date, dates[2] the repair date. dates needs three slots.
	    dates[0]		    = BinaryUtils.bytesToInt16BE( dataOut, 5 );
	    dates[1]		    = assembly_date;
	    dates[2]		    = repair_date;
	}

	return result;
    }

    /**
     * Each of these wrappers fixes the direct-command id and the field width; here that is id 9
     * and 2 bytes.
     */
    public ErrorCode readProductionHwRev( Holder<Integer> out ) {
	return readProductionInfoField( 9, 2, out );
    }

    public ErrorCode readProductionConfig( Holder<Integer> out ) {
	return readProductionInfoField( 8, 1, out );
    }
    
    public ErrorCode readProductionTestInfo( Holder<Integer> out ) {
	return readProductionInfoField( 11, 2, out );
    }
    
    public ErrorCode readProductionOther( Holder<Integer> out ) {
	return readProductionInfoField( 12, 2, out );
    }

    /**
     * Sends the goodbye request with the default timeout. channelOpen is not changed.
     */
    ErrorCode goodbye() {
	    Response2[] rsp = new Response2[1];
	    return writeAndCheckResponse(AbRequest.getRequest(AbPacket.AB_GOODBYE), rsp);
    }

    /**
     * Unsigned error code of the last NAK. It is reset to 0 at the start of every exchange.
     */
    private int nakErrorNumber;
    
    int getNakErrorNumber() {
	return nakErrorNumber;
    }
    
    /**
     * Throws SyncException instead of returning a code. The hello may be answered from the cache.
     */
    public int hardwareVersion() throws SyncException {
	HelloInfo hInfo     = new HelloInfo();
	ErrorCode result    = hello( hInfo, new Timeout() );
	
	if ( result != ErrorCode.NOERR )
	    throw new SyncException( result );
	
	return hInfo.bandHardwareVersion;
    }
    
    public int protocolVersion() throws SyncException {
	HelloInfo hInfo     = new HelloInfo();
	ErrorCode result    = hello( hInfo, new Timeout() );
	
	if ( result != ErrorCode.NOERR )
	    throw new SyncException( result );
	
	return hInfo.deviceProtocolVersion;
    }
    
    /**
     * Feature set built from the protocol version and PDU bits of a fresh or cached hello.
     */
    public FeatureSet deviceProtoSupport() throws SyncException {
	HelloInfo hInfo     = new HelloInfo();
	ErrorCode result    = hello( hInfo, new Timeout() );
	
	if ( result != ErrorCode.NOERR )
	    throw new SyncException( result );
	
	return new FeatureSet( hInfo.deviceProtocolVersion, hInfo.pduBits );
    }
    
    /**
     * Tries hello up to three times and returns an empty string when all attempts fail. Once the
     * cache is filled, the first attempt answers at once.
     */
    public final String getDeviceSerialNumber( Timeout... timeout ) {
	HelloInfo info	= new HelloInfo();
	ErrorCode res	= hello( info, timeout );

	if ( res != ErrorCode.NOERR ) {
            res = hello( info, timeout );
            if ( res != ErrorCode.NOERR ) {
	        res = hello( info, timeout );
            }
        }

	return ( res != ErrorCode.NOERR)? new String(): new String( info.deviceSerialNumber );
    }
 
    public final String getDeviceHardwareNumber( Timeout... timeout ) {
	HelloInfo info = new HelloInfo();

	ErrorCode res = hello(info, timeout);

	if (res != ErrorCode.NOERR) {
	    res = hello(info, timeout);
	    if (res != ErrorCode.NOERR) {
	        res = hello( info, timeout );
            }
	}

	// Returns the hardware version number as decimal text.
	return (res != ErrorCode.NOERR) ? new String() : new String( String.valueOf(info.bandHardwareVersion) );
    }
    
    /** Whether a "major.minor.build" firmware version is older than 7.3, compared by major then minor. */
    private static boolean firmwareBefore730(String version) {
	// Example: "7.2.15" gives true, "7.3.0" gives false and "10.0.1" gives false. A non-numeric
	// part throws NumberFormatException.
	String[] parts = version.split("\\.");
	int major = Integer.parseInt(parts[0]);
	return major < 7 || major == 7 && Integer.parseInt(parts[1]) < 3;
    }

    /**
     * The version text is major.minor.build, the form firmwareBefore730 expects.
     */
    public final String getDeviceFirmware( Timeout... timeout ) {
	HelloInfo info	= new HelloInfo();
	ErrorCode res	= hello( info, timeout );

	if ( res != ErrorCode.NOERR ) {
            res = hello( info, timeout );
            if ( res != ErrorCode.NOERR ) {
		res = hello( info, timeout );
            }
        }

	return ( res != ErrorCode.NOERR)? new String(): new String( info.firmwareVersionStr() );
    }
    
    public final String getHardwareSerialNumber( Timeout... timeout ) {
	HelloInfo info	= new HelloInfo();
	ErrorCode res	= hello( info, timeout );
	
	if ( res != ErrorCode.NOERR ) {
            res = hello( info, timeout );
            if ( res != ErrorCode.NOERR ) {
		res = hello( info, timeout );
            }
        }

	return ( res != ErrorCode.NOERR)? new String(): new String( info.hardwareSerialNumber );
    }
    
    /**
     * Returns null on failure. On success it returns the ProductionInfo object held in the hello
     * info itself.
     */
    public final ProductionInfo getProd( Timeout... timeout ) {
	HelloInfo info	= new HelloInfo();
	ErrorCode res	= hello( info, timeout );
	
	if ( res != ErrorCode.NOERR ) {
            res = hello( info, timeout );
            if ( res != ErrorCode.NOERR )
		res = hello( info, timeout );
        }

	return ( res != ErrorCode.NOERR)? null: info.prodInfo;
    }
    
    /**
     * Asks the transport for its counters and adds the starting and ending speeds recorded by
     * hello and the download. Returns null if the ioctl fails.
     */
    BandStats stats() {
	Object[]  stats		    = new Object[1];
	BandStats result	    = (BandStats)( channel.ioctl( DeviceTransport.IOCTL_GET_STATS, stats ) == com.telnonex.common.ErrorCode.NOERR ? stats[0] : null );
	
	if ( result != null ) {
	    result.startingSpeed	= startSpeed;
	    result.endingSpeed		= endSpeed;
	}
			
	return result;
    }
    
    //
    // Support for an asynch request cancel ( which generates a CANCEL error when it occurs )
    //
    volatile private boolean    cancel;
    /**
     * Set by a successful open and cleared by close. cancel() and the exchange path call
     * channel.cancel only while it is true.
     */
    private boolean		channelOpen;
    
    /**
     * Sets the flag once and interrupts an open channel. The next writeAndCheckResponse consumes
     * the flag, returning CANCEL and clearing it, and open() returns CANCEL while it is set.
     */
    void cancel() {
	log.debug("ABServices got cancel, cancel flag = "+cancel+", channelOpen = "+channelOpen);

	if (!cancel) {
	    cancel	= true;

	    if ( channelOpen ) {
		log.debug("ABServices calling channel cancel");
		channel.cancel();
	    }
	}
	
	log.debug("ABServices cancel done");
    }

    /**
     * Only logs. The flag is cleared inside writeAndCheckResponse.
     */
    private void resetCancel() {
        log.warn("resetCancel() is deprecated");
    }

    //-----------------------
    //  Echo support
    //-----------------------

    ErrorCode echo( byte[] dataIn, int[] dataInLen, byte[] dataOut ) {
        return echo( dataIn, dataInLen, dataOut, BAND_TIMEOUT_DEBUG_SECS );
    }
    
    /**
     * Sends up to 252 bytes of dataIn and copies the echoed reply into dataOut, with its length in
     * dataInLen[0]. The length is 0 after a failure.
     */
    ErrorCode echo( byte[] dataIn		    // data to send
                    ,int[] dataInLen   	// Out: number of bytes received
                    ,byte[] dataOut	        // receives the echoed bytes
		    ,int    timeout ) {

	ErrorCode result	= ErrorCode.NOERR;
        EchoRequest req         = new EchoRequest();
        Response2[] rsp		= new Response2[1];
	
	if ( dataIn == null || dataInLen == null || dataOut == null )
	    result = ErrorCode.PARAM_ERR;
	else {
	    int txed	= Math.min( dataIn.length, 252 );
	    req.header.len=  txed;
	    System.arraycopy( dataIn, 0, req.data, 0, txed );
	    req.header.len=  dataIn.length;
	    
	    result	= writeAndCheckResponse( req, rsp, timeout );
	    
	    if ( result != ErrorCode.NOERR )
		dataInLen[0]	= 0;
	    else {
		DataBlockResponse resp	= (DataBlockResponse)rsp[0];
		dataInLen[0]		= replyCopyLen( resp.header.len, resp.data, dataOut );
		System.arraycopy( resp.data, 0, dataOut, 0, dataInLen[0] );
	    }
	}
	
	return result;
    }
    
    ErrorCode echoReplicate( byte[] dataIn	    // data to send
			 , int[] dataInLen  // Out: number of bytes received
			 , byte[] dataOut   // receives the echoed bytes
			 , int replicate) 
    { return echoReplicate( dataIn, dataInLen, dataOut, replicate, BAND_TIMEOUT_DEBUG_SECS ); }
    
    /**
     * The header length is the payload length capped at 251, plus one. The replicate count travels
     * in the request.
     */
    ErrorCode echoReplicate( byte[] dataIn	    // data to send
			 , int[] dataInLen  // Out: number of bytes received
			 , byte[] dataOut   // receives the echoed bytes
			 , int replicate
			 , int timeout
    ) {
	ErrorCode result	= ErrorCode.NOERR;
        EchoReplicateRequest req= new EchoReplicateRequest();
        Response2[] rsp		= new Response2[1];
	
	if ( dataIn == null || dataInLen == null || dataOut == null )
	    result = ErrorCode.PARAM_ERR;
	else {
	    req.header.len=  Math.min( dataIn.length, 251 ) + 1;
	    req.replicateCount = replicate;
	    System.arraycopy( dataIn, 0, req.data, 0, dataIn.length );
	    result	       = writeAndCheckResponse( req, rsp, timeout );
	    
	    if ( result != ErrorCode.NOERR )
		dataInLen[0]	= 0;
	    else {
		DataBlockResponse resp	= (DataBlockResponse)rsp[0];
		dataInLen[0]		= replyCopyLen( resp.header.len, resp.data, dataOut );
		System.arraycopy( resp.data, 0, dataOut, 0, dataInLen[0] );
	    }
	}
	
	return result;
    }

    //-----------------------------------------------------
    //
    //		FPboot
    //
    //-----------------------------------------------------

    /*
     * Set firmware target to a specific slot
     *
     * returns error
     */
    public ErrorCode fpBootStoreSet( int slot, Timeout timeout ) {
	ErrorCode result = ErrorCode.NOERR;
	FpbootControlRequest req = new FpbootControlRequest();
	Response2[]    rsp = new Response2[1];

	// Control command 1 carries the slot in extra. Any non-zero image status becomes
	// FPBOOT_STORE_SET_FAIL.
	req.command	    = 1;
	req.extra	    = (byte)slot;

	result		    = writeAndCheckResponse (req, rsp, timeout);

	if ( result == ErrorCode.NOERR ) {
	    ImageStatusResponse imgResp= (ImageStatusResponse)rsp[0];

	    if (imgResp.status != 0)
		result = ErrorCode.FPBOOT_STORE_SET_FAIL;
	}

	return result;
    }

    /*
     * Open the image on the band for reading/writing
     *
     * returns error
     */
    public ErrorCode fpBootStoreOpen( Timeout timeout ) {
	ErrorCode result = ErrorCode.NOERR;
	FpbootControlRequest req	= new FpbootControlRequest();
	Response2[] rsp = new Response2[1];

	// Control command 2. A non-zero image status becomes FPBOOT_STORE_OPEN_FAIL.
	req.command		= 2;

	result = writeAndCheckResponse (req, rsp, timeout);

	if ( result == ErrorCode.NOERR ) {
	    ImageStatusResponse imgResp= (ImageStatusResponse)rsp[0];

	    if (imgResp.status != 0)
		result = ErrorCode.FPBOOT_STORE_OPEN_FAIL;
	}

	return result;
    }

    /*
     * Reset image on the band
     *
     * returns error
     */
    public ErrorCode fpBootStoreReset( Timeout timeout ) {
	ErrorCode result = ErrorCode.NOERR;
	FpbootControlRequest req = new FpbootControlRequest();
	Response2[] rsp = new Response2[1];

	// Control command 3. fpBootSendFirmware also uses it to clear the store before retrying a
	// failed first packet.
	req.command		= 3;

	result = writeAndCheckResponse (req, rsp, timeout);

	if ( result == ErrorCode.NOERR ) {
	    ImageStatusResponse imgResp= (ImageStatusResponse)rsp[0];

	    if (imgResp.status != 0)
		result = ErrorCode.FPBOOT_STORE_RESET_FAIL;
	}

	return result;
    }

    /*
     * Ask image on the band where we are in reading/writing
     *
     * imgLen - length of image in bytes
     * imgOffset - current offset
     * imgWriteCrc - crc so far
     *
     * returns error
     */
    public ErrorCode fpBootStoreTell( Holder<Integer> imgLen
                                     ,Holder<Integer> imgOffset
                                     ,Holder<Integer> imgWriteCrc
                                     ,Timeout timeout )
    {
	ErrorCode result    = ErrorCode.NOERR;
	FpbootControlRequest req = new FpbootControlRequest();
	Response2[] rsp	    = new Response2[1];
	// Control command 4. On success, its reply reports the image length, the current offset and
	// the CRC.
	req.command	    = 4;

	result		    = writeAndCheckResponse (req, rsp, timeout);
	
	if ( result == ErrorCode.NOERR ) {
	    ImageStatusResponse imgResp= (ImageStatusResponse)rsp[0];

	    if (imgResp.status != 0)
		result = ErrorCode.FPBOOT_STORE_TELL_FAIL;
	    else {
		if ( imgLen != null )
		    imgLen.set ( imgResp.imageLen );

		if ( imgOffset != null )
		    imgOffset.set ( imgResp.imageCurOfs );

		if ( imgWriteCrc != null )
		    imgWriteCrc.set ( 0xffff & imgResp.imageCrc );
	    }
	}

	return result;
    }

    /*
     * Set image offset on the band
     *
     * returns error
     */
    public ErrorCode fpBootStoreSeek( int whence, int newOffset, Timeout timeout ) {
	ErrorCode result = ErrorCode.NOERR;
	FpbootControlRequest req = new FpbootControlRequest();
	Response2[] rsp = new Response2[1];

	req.command		= 5;
	// Control command 5 carries whence in extra and the offset as given. fpBootSendFirmware passes
	// whence 0 with startOffset.
	req.extra		= (byte)whence;
	req.offset		= newOffset;

	result			= writeAndCheckResponse (req, rsp, timeout);

	if ( result == ErrorCode.NOERR ) {
	    ImageStatusResponse imgResp= (ImageStatusResponse)rsp[0];

	    if (imgResp.status != 0)
		result = ErrorCode.FPBOOT_STORE_SEEK_FAIL;
	}

	return result;
    }

    /*
     * Read specified number of bytes from image on band to array provided.
     *
     * len - number of bytes to read
     * buf - output parameter receiving the bytes read
     *
     * returns error
     */
    public ErrorCode fpBootStoreRead( int len, byte buf[], Timeout timeout ) {
	// Reads len bytes into buf from index 0, in requests of at most 251 bytes. A transport error
	// or a non-zero packet status stops the loop and leaves buf partly filled. buf must hold len
	// bytes.
	ErrorCode result = ErrorCode.NOERR;
	FpbootDataReadRequest req = new FpbootDataReadRequest();
	Response2[] rsp = new Response2[1];
	int off = 0;

	while ( len > 0 ) {
	    req.readLen = (len > 251) ? (byte)251 : (byte)len;

	    result = writeAndCheckResponse (req, rsp, timeout );

	    if (result != ErrorCode.NOERR)
		break;

	    BootDataReadResponse rdpkt = (BootDataReadResponse) rsp[0];
	    if (rdpkt.status != 0) {
		result = ErrorCode.FPBOOT_STORE_SEEK_FAIL;
		break;
	    }

	    // chunk length is carried as an unsigned byte
	    int readLenInt = 0xff & req.readLen;
	    System.arraycopy( rdpkt.data, 0, buf, off, readLenInt );

	    len -= readLenInt;
	    off += readLenInt;
	}

	return result;
    }

    /*
     * Close image on band for writing
     *
     * returns error
     */
    public ErrorCode fpBootStoreClose( Timeout timeout ) {
	ErrorCode result = ErrorCode.NOERR;
	FpbootControlRequest req = new FpbootControlRequest();
	Response2[] rsp = new Response2[1];

	// Control command 6. A non-zero image status becomes FPBOOT_STORE_CLOSE_FAIL.
	req.command		= 6;

	result = writeAndCheckResponse (req, rsp, timeout );

	if ( result == ErrorCode.NOERR ) {
	    ImageStatusResponse imgResp	= (ImageStatusResponse)rsp[0];

	    if (imgResp.status != 0)
		result			= ErrorCode.FPBOOT_STORE_CLOSE_FAIL;
	}

	return result;
    }

    /*
     * Send firmware to band .. will retry the first packet once after
     *      erasing the bootstore if it fails
     *
     * binfide - firmware to send
     * startOffset - offset into the firmware to start sending from
     * length - length of firmware to send
     * progress - progress callback
     * timeToExitSecs - maximum amount of time to be spent sending the firmware, 0 for no limit
     * bytesSent - set to true when all requested bytes were sent
     *
     * returns error
     */

    public ErrorCode fpBootSendFirmware( FirmwareImage binfide
				 ,int startOffset
                                 ,int length
                                 ,ProgressTracker.ProgressListener progress
                                 ,int timeToExitSecs
                                 ,Holder<Boolean>  bytesSent
				 ,Timeout timeout
     ) {
	ErrorCode result    = ErrorCode.NOERR;
	
	try {
	    if ( bytesSent != null )
		bytesSent.set( false );
	    
	    long timeToExitNanos;
	    // timeToExitSecs 0 means no deadline. Otherwise no packet is sent after the deadline
	    // passes, and bytesSent then stays false. The multiplication is done in long.
	    if ( timeToExitSecs != 0 )
		timeToExitNanos		= System.nanoTime()+timeToExitSecs*1000000000L;
	    else
		timeToExitNanos		= Long.MAX_VALUE;

	    byte[] bfirmware	    = binfide.flatten();

	    long totalByteCnt	    = bfirmware.length;

	    // An empty image fails with NO_DATA.
	    if ( totalByteCnt == 0 )
		throw new SyncException( ErrorCode.NO_DATA );

	    // Out-of-range requests are clipped. With 1000 bytes, startOffset 1200 becomes 999 and
	    // length then becomes 1; startOffset 900 with length 300 becomes length 100.
	    if (startOffset >= totalByteCnt) startOffset = (int) (totalByteCnt-1);
	    if (startOffset + length > totalByteCnt) length = (int) (totalByteCnt - startOffset);

	    long firstOffset	    = startOffset;
	    int  lastPercentage;

	    if (progress != null) {
		// Initial progress is the share already skipped: start 250 of 1000 reports 25.
		lastPercentage	= (int) (100*firstOffset / totalByteCnt);
		progress.reportProgress( lastPercentage );
	    }
	    else {
		lastPercentage	= 0;
	    }
	    
	    // Positions the band's store at startOffset before any data is sent.
	    throw_if_err( fpBootStoreSeek( 0, startOffset, timeout ) );

	    FpbootDataWriteRequest req = new FpbootDataWriteRequest();
	    Response2[] rsp = new Response2[1];

	    log.debug("firmware loop start, nanoTime is "+System.nanoTime()+", timeToExitNanos is "+timeToExitNanos+", bytes left = "+length);
	    int off		= startOffset;
	    int bytesLeft	= length;
	    while ( bytesLeft != 0 && System.nanoTime() < timeToExitNanos ) {
		log.debug("firmware loop iter, nanoTime is "+System.nanoTime()+", timeToExitNanos is "+timeToExitNanos+", bytes left = "+bytesLeft);
		// At most 249 bytes go in each packet, and the rest of the 252-byte buffer is zeroed so no
		// bytes from the previous chunk remain. For example, 1000 bytes go as four 249-byte
		// packets and one 4-byte packet.
		int writeLen		= Math.min(bytesLeft, 249 );
		System.arraycopy(bfirmware, off, req.data, 0, writeLen);
		for ( int i=writeLen;i<252;i++ )
		    req.data[i]		= 0;
		
		req.header.len		= writeLen;
		off	       		+= writeLen;
	
		writeAndCheckResponseTh (req, rsp, timeout );

		StatusResponse statRsp	= (StatusResponse) rsp[0];

		if (statRsp.status != 0) {
		    // Only when the very first packet of a send starting at offset 0 fails is the store
		    // reset and that packet sent once more. Any other failed packet ends the send with
		    // FPBOOT_WRITE_DATA_FAIL.
		    if (firstOffset == 0 && bytesLeft == length) {
			log.warn("Write failure - will erase and try one more time");
			
			// First packet caused an error, erase everything
			throw_if_err( fpBootStoreReset( new Timeout() ) );

			// Try again
			writeAndCheckResponseTh(req, rsp, timeout);
			statRsp = (StatusResponse) rsp[0];
		    }
			
		    if (statRsp.status != 0)
			throw new SyncException( ErrorCode.FPBOOT_WRITE_DATA_FAIL );
		}

		bytesLeft -= writeLen;

		if (progress != null) {
		    // Progress is reported only when the whole percentage changes. After the first 249 of
		    // 1000 bytes, it reports 24.
		    int percentage = (int) (off*100 / totalByteCnt);
		    if (percentage != lastPercentage) {
			progress.reportProgress( percentage );
			
			lastPercentage = percentage;
		    }
		}
	    }

	    log.debug("firmware loop over, nanoTime is "+System.nanoTime()+", timeToExitNanos is "+timeToExitNanos+", bytes left = "+bytesLeft);

	    // bytesSent is true only when the loop finished every byte before the deadline.
	    if ( bytesSent != null )
	        bytesSent.set(bytesLeft == 0);
	}
	catch ( SyncException x ) { 
	    log.error("fpBootSendFirmware() got error: " + x.err);
	    result	= x.err;
	}
	
	return result;
    }

    /*
     * Activate new firmware on band
     *
     * returns error
     */
    public ErrorCode fpBootActivateNewFirmware( Timeout timeout ) {
	ErrorCode result = ErrorCode.NOERR;
	FpbootControlRequest req = new FpbootControlRequest();
	Response2[] rsp		 = new Response2[1];

	// Control command 7. A non-zero image status becomes FPBOOT_ACTIVATE_FAIL.
	req.command		= 7;

	result = writeAndCheckResponse (req, rsp, timeout);

	if ( result == ErrorCode.NOERR ) {
	    ImageStatusResponse imgResp	= (ImageStatusResponse)rsp[0];

	    if (imgResp.status != 0)
		result			= ErrorCode.FPBOOT_ACTIVATE_FAIL;
	}

	return result;
    }


    // The full write-wait-read variants

    private ErrorCode writeAndCheckResponse(AbRequest ref_req, Response2[] dst_rsp) {
	return writeAndCheckResponse(ref_req, dst_rsp, BAND_TIMEOUT_NORMAL_SECS);
    }

    /**
     * Resolves the Timeout through timeout(), so its scaler applies.
     */
    private ErrorCode writeAndCheckResponse(AbRequest ref_req, Response2[] dst_rsp, Timeout timeout ) {
	return writeAndCheckResponse( ref_req, dst_rsp, timeout.timeout() );
    }
    
    /**
     * The single exchange that every request goes through: the channel writes ref_req and places
     * the reply in dst_rsp[0]. A reply with header id -1 is a NAK, and its unsigned error code is
     * recorded. A reply whose id, with bit 0x80 masked off, differs from the request id gives
     * BAD_RSP. For example, request id 0x12 accepts a reply of 0x12 or 0x92.
     */
    private ErrorCode writeAndCheckResponse(AbRequest ref_req, Response2[] dst_rsp, int timeout ) {
	ErrorCode result;
        nakErrorNumber = 0;
        
        // A cancel requested before the exchange is consumed here without touching the channel.
        if ( cancel ) {
            result	= ErrorCode.CANCEL;
            cancel	= false;
            resetCancel();
        }
	else {
	    result	= ErrorCode.getErrorFromCode( channel.write(ref_req, dst_rsp, timeout).getCode() );
	    
	    if ( result == ErrorCode.NOERR ) {
		// A cancel that arrived during the write overrides a successful transfer: the flag is
		// cleared, the channel is cancelled if open, and CANCEL is returned.
		if (!cancel && result != ErrorCode.CANCEL) {
		    if (dst_rsp[0].header.id == -1) {
			result = ErrorCode.NAK;
			NakResponse nakRsp	= (NakResponse)dst_rsp[0];
			nakErrorNumber	= nakRsp.errorCode & 0xff;
			log.error("ABServices.writeAndCheckResponse: got NAK: %d", nakErrorNumber);
		    }
		    else if (ref_req.header.id != (dst_rsp[0].header.id & 0x7f)) {
			log.error("ABServices.writeAndCheckResponse: got response 0x%X different than request 0x%X",
			    (dst_rsp[0].header.id & 0x7f), ref_req.header.id);
			result = ErrorCode.BAD_RSP;
		    }
		    else {
			result = ErrorCode.NOERR;
		    }
		}
		else {
		    result = ErrorCode.CANCEL;
		    cancel = false;
		    if (channelOpen) {
			channel.cancel();
		    }
		}
	    }
	}

	// Failures are logged by kind. The code itself is returned unchanged.
	if ( result != ErrorCode.NOERR ) {
	    if ( result == ErrorCode.NAK || 
		    result == ErrorCode.BAD_RSP || 
		    result == ErrorCode.CANCEL) {
		log.error("Protocol exchange error "+result.toString());
	    }
	    else {
		log.error("Protocol exchange error IO_ERR ("+result.getCode()+")");
	    }
	}

	return result;
    }

    /**
     * Throwing form used by sequences that handle all their errors in one catch.
     */
    private void writeAndCheckResponseTh (AbRequest ref_req, Response2[] dst_rsp, Timeout timeout ) throws SyncException {
	throw_if_err( writeAndCheckResponse( ref_req, dst_rsp, timeout.timeout() ) );
    }
    
    /**
     * Writes a fixed value to control register 57. The production write commands below call this
     * before their direct command and the matching lock, which writes 0, after it. A failure
     * throws AssertionError.
     */
    private void unlockRegisterForPermission() {
	ErrorCode result		= setControlRegister( 57, 4302 );

	if ( result != ErrorCode.NOERR )
	    throw new AssertionError(result);
    }
    
    private void lockRegisterForPermission() {
	ErrorCode result		=  setControlRegister( 57, 0 );

	if ( result != ErrorCode.NOERR )
	    throw new AssertionError(result);
    }
    
    /**
     * Parses idProd as a decimal int and sends its low byte as the first of four argument bytes
     * with direct command 133, between unlocking and relocking register 57. For example, 300 is
     * sent as 0x2C. A failed command throws AssertionError, and a non-numeric string throws
     * NumberFormatException.
     */
    public ErrorCode writeBrandCommande(String idProd) {
        	
    	ErrorCode result			= ErrorCode.NOERR;
    	
    	byte bId= (byte) Integer.parseInt(idProd);
		byte dataIn[] = new byte[4];
		dataIn[0] = bId;
		dataIn[1] = 0;
		dataIn[2] = 0;
		dataIn[3] = 0;
		
		byte[] dataOut	    = new byte[8];
		byte[] replyLen	    = new byte[1];
		replyLen[0]	    = (byte)dataOut.length;
		
		unlockRegisterForPermission();
		
		result = monitorDirectCommand_serialisation( 133, dataIn, dataOut, replyLen );

		if ( result != ErrorCode.NOERR )
			throw new AssertionError(result);
		
		lockRegisterForPermission();
    	return result;
    }
    
    /**
     * Splits on "/", so writeDateCommand expects day/month/year.
     */
    private String[] parseDateString( String str ) {
	return str.split("/");
    }
    
    /**
     * Only ranges are checked (day 1 to 31, month 1 to 12, year 1700 to 9999), not the number of
     * days in a particular month. A failure throws AssertionError carrying BAD_CONTENT.
     */
    private void checkDateInput( int day, int month, int year ) {
	if ( day > 31 || day < 1 )
	    throw new AssertionError(ErrorCode.BAD_CONTENT);		

	if ( month > 12 || month < 1 )
	    throw new AssertionError(ErrorCode.BAD_CONTENT);		

	if ( year > 9999 || year < 1700  )
	    throw new AssertionError(ErrorCode.BAD_CONTENT);		
    }
    
    /**
     * More than 16 characters throws AssertionError carrying BAD_CONTENT.
     */
    private void checkSerialNumberInput( String serialNumber ) {
	if ( serialNumber.length() > 16 )
	    throw new AssertionError(ErrorCode.BAD_CONTENT);
    }
    
    /**
     * Sends the low 16 bits of idModel little-endian with direct command 136: 300 is sent as 0x2C
     * then 0x01.
     */
    public ErrorCode writeModelCommand(String idModel) {
        	
    	ErrorCode result			= ErrorCode.NOERR;
		
    	int intVal=Integer.parseInt(idModel);
    	byte dataIn[] = new byte[4];
		dataIn[0] = (byte)(intVal&0xff);
		dataIn[1] = (byte)(intVal>>8&0xff);
		dataIn[2] = 0;
		dataIn[3] = 0;
		
		byte[] dataOut	    = new byte[8];
		byte[] replyLen	    = new byte[1];
		replyLen[0]	    = (byte)dataOut.length;
		
		unlockRegisterForPermission();
		
		result = monitorDirectCommand_serialisation( 136, dataIn, dataOut, replyLen );

		if ( result != ErrorCode.NOERR )
			throw new AssertionError(result);
		
		lockRegisterForPermission();
		
    	return result;
    }
    
    /**
     * Sends the day, the month, then the year's high byte and low byte with direct command 134.
     */
    public ErrorCode writeDateCommand(String date) {
	
	ErrorCode result			= ErrorCode.NOERR;
	
	String[] splits				= parseDateString(date);
	int day					    = Integer.parseInt(splits[0]);
	int month				    = Integer.parseInt(splits[1]);
	int year				    = Integer.parseInt(splits[2]);
	
	checkDateInput( day, month, year );
	
	byte dataIn[] = new byte[4];
	dataIn[0] = (byte)day;
	dataIn[1] = (byte)month;
	dataIn[2] = (byte)(year>>8&0xff);
	dataIn[3] = (byte)(year&0xff);

	byte[] dataOut	    = new byte[8];
	byte[] replyLen	    = new byte[1];
	replyLen[0]	    = (byte)dataOut.length;
	
	unlockRegisterForPermission();
	
	result = monitorDirectCommand_serialisation( 134, dataIn, dataOut, replyLen );

	if ( result != ErrorCode.NOERR )
		throw new AssertionError(result);
	
	lockRegisterForPermission();
	
    	return result;
    }
    
    /**
     * Sends the serial's ASCII bytes with direct command 137. The payload is as long as the
     * string, so the 16-byte starting buffer is sent only if the encoding call throws.
     */
    public ErrorCode writeSerieCommand(String serie) {
	ErrorCode result			= ErrorCode.NOERR;
	checkSerialNumberInput(serie);
	byte dataIn[]				= new byte[16];
	
	byte[] dataOut	    		= new byte[8];
	byte[] replyLen	    		= new byte[1];
	replyLen[0]	    		    = (byte)dataOut.length;
	
	try {
	    dataIn	= serie.getBytes("US-ASCII");
	}
	catch (Exception e) { 
	    e.printStackTrace();
	}
	
	unlockRegisterForPermission();
	
	result = monitorDirectCommand_serialisation( 137, dataIn, dataOut, replyLen );

	if ( result != ErrorCode.NOERR )
	    throw new AssertionError(result);
	
	lockRegisterForPermission();
	
	return result;
    }
    
    // ***********************************************
    //  HelloInfo - the record of what we learn
    //         from connecting to the band.
    // ***********************************************

    public static class HelloInfo {
	/**
	 * hello copies these fields straight from SystemInfoResponse. A deviceProtocolVersion of 0
	 * means no valid hello, which ok() and hello's cache check both rely on.
	 */
	public byte     deviceProtocolVersion;
	public byte     firmwareVersionMajor;
	public short    firmwareBuildNumber;
	public int      deviceTimeEpochSecs;
	public String   deviceSerialNumber;
	public String   hardwareSerialNumber;
	public byte     firmwareVersionMinor;
	public byte     batteryChargePercent;
	public int	flags;
	public int	offsetFromGmtSecs;
	public int      recordFilter;
	public int      calibrationTimeStampUtc;
	public short	persistentLoopbackRegister;
	public byte     bandHardwareVersion;
	/**
	 * Capability bits read by FeatureSet. They are null after reset and filled by each successful
	 * hello that completes.
	 */
	public byte[]   pduBits;

	/**
	 * Filled only when the hello flags ask for production info. Otherwise it keeps its defaults.
	 */
	public ProductionInfo prodInfo	= new ProductionInfo();

	// True if the firmware is a beta version
	public boolean betaFirmware;

	public boolean ok() { return deviceProtocolVersion != 0; }

	/**
	 * Returns the object to the "no hello" state. Serial strings become empty rather than null,
	 * and a new ProductionInfo replaces the old one.
	 */
	void reset() {
	    deviceProtocolVersion = 0;
	    firmwareVersionMajor = 0;
	    firmwareBuildNumber = 0;
	    deviceTimeEpochSecs = 0;
	    deviceSerialNumber = "";
	    firmwareVersionMinor = 0;
	    batteryChargePercent = 0;
	    flags = 0;
	    offsetFromGmtSecs = 0;
	    recordFilter = 0;
	    calibrationTimeStampUtc = 0;
	    persistentLoopbackRegister = 0;
	    bandHardwareVersion = 0;
	    betaFirmware = false;
	    pduBits             = null;
	    hardwareSerialNumber= "";
	    prodInfo		= new ProductionInfo();
	}

	/**
	 * The byte fields print as signed decimals: 7, 3 and 15 give "7.3.15".
	 */
	public String firmwareVersionStr() {
	    return ""+firmwareVersionMajor+"."+firmwareVersionMinor+"."+firmwareBuildNumber;
	}


	/**
	 * pduBits is cloned, so patching one copy cannot change the cached one, but prodInfo and the
	 * strings are shared by reference. other.pduBits must not be null.
	 */
	void copyFrom (HelloInfo other ) {
	    deviceProtocolVersion	    = other.deviceProtocolVersion;
	    firmwareVersionMajor	    = other.firmwareVersionMajor;
	    firmwareBuildNumber		    = other.firmwareBuildNumber;
	    deviceTimeEpochSecs		    = other.deviceTimeEpochSecs;
	    deviceSerialNumber		    = other.deviceSerialNumber;
	    firmwareVersionMinor	    = other.firmwareVersionMinor;
	    batteryChargePercent	    = other.batteryChargePercent;
	    flags			    = other.flags;
	    offsetFromGmtSecs		    = other.offsetFromGmtSecs;
	    recordFilter		    = other.recordFilter;
	    calibrationTimeStampUtc	    = other.calibrationTimeStampUtc;
	    persistentLoopbackRegister 	    = other.persistentLoopbackRegister;
	    bandHardwareVersion		    = other.bandHardwareVersion;
	    betaFirmware		    = other.betaFirmware;
	    pduBits                         = other.pduBits.clone();
	    hardwareSerialNumber            = other.hardwareSerialNumber;
	    prodInfo			    = other.prodInfo;
	}
	

	@Override
	public String toString() {
	    StringBuilder x = new StringBuilder();
		x.append(super.toString());
		x.append(" with:");
	    x.append("\n\tdeviceProtocolVersion = ");
	    x.append((int) deviceProtocolVersion);
	    x.append("\n\tfirmwareVersionMajor = ");
	    x.append((int) firmwareVersionMajor);
	    x.append("\n\tfirmwareBuildNumber = ");
	    x.append((int) firmwareBuildNumber);
	    x.append("\n\tdeviceTimeEpochSecs = ");
	    x.append(deviceTimeEpochSecs);
	    x.append("\n\tdeviceSerialNumber = ");
	    x.append(deviceSerialNumber);
	    x.append("\n\tfirmwareVersionMinor = ");
	    x.append((int) firmwareVersionMinor);
	    x.append("\n\tbatteryChargePercent = ");
	    x.append((int) batteryChargePercent);
	    x.append("\n\tflags = 0x");
	    x.append(Integer.toHexString(flags).toUpperCase());
	    x.append("\n\toffsetFromGmtSecs = ");
	    x.append(offsetFromGmtSecs);
	    x.append("\n\trecordFilter = ");
	    x.append(recordFilter);
	    x.append("\n\tcalibrationTimeStampUtc = ");
	    x.append(calibrationTimeStampUtc);
	    x.append("\n\tpersistentLoopbackRegister = ");
	    x.append(persistentLoopbackRegister);
	    x.append("\n\tbandHardwareVersion = ");
	    x.append(bandHardwareVersion);
	    x.append("\n\tbetaFirmware = ");
	    x.append(betaFirmware);
	    x.append("\n\tpduBits = ");
	    if ( pduBits != null ) 
		x.append(BinaryUtils.bytesToHexString(pduBits));
	    else
		x.append(pduBits);
	    x.append("\n\thardwareSerialNumber = ");
	    x.append(hardwareSerialNumber);
	    x.append("\n\tprodInfo = ");
	    x.append(prodInfo);
	    x.append("\n");
	    return x.toString();
	}
    }

    /**
     * Patches the PDU bits for hardware version 14 on firmware 4.0 builds below 32: clears bit
     * 0x80 of byte 4 and zeroes byte 5 onward. hello calls it only for protocol 13 or later, where
     * pduBits came from the reply and has at least five bytes.
     */
    private static void maybe_do_ugly_device_specific_hacks_on_new_hello_info( HelloInfo info ) {
	if ( info.bandHardwareVersion == 14 && info.firmwareVersionMajor == 4 && info.firmwareVersionMinor == 0 && info.firmwareBuildNumber < 32 ) {
	    info.pduBits[ 4]	&= (byte)~0x80;
	    for ( int i=5, len=info.pduBits.length; i<len; ++i )
		info.pduBits[i]  = (byte)0;
	    log.info("Fixed hello PDU bits in v14 firmwaare < 4.0.32");
	}
    }
    
    /**
     * Returns the offset unchanged.
     */
    private int local_gmt_offset_for_pdu( int gmt_offset_secs ) { 
	return gmt_offset_secs;
    }
}
