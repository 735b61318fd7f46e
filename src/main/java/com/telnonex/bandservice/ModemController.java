/*
 * Runs request/response exchanges with a band over an audio modem driver and capability object,
 * both obtained by reflection. Callers take the single instance from sharedModem and call start,
 * which opens the driver session, waits for it to come up, and then negotiates the channel. If
 * negotiation fails, start retries with other volumes and recording paths. writePdu sends one
 * request and blocks on COMM_LOOP until the driver callbacks (transferFinished, internalError,
 * interrupt) set one of the shared io flags and notify, or until the timeout ends. stop and
 * stopHard reset the driver and clear those flags.
 */
package com.telnonex.bandservice;

import com.telnonex.band.BandStats;
import com.telnonex.modem.ModemConfig;
import com.telnonex.modem.ModemConfig.ModemError;
import com.telnonex.modem.ModemDriver;
import com.telnonex.modem.ModemSessionListener;
import com.telnonex.modem.ModemSettings;
import com.telnonex.modem.RevCode;
import com.telnonex.m.a.settings.AbPacket;
import com.telnonex.m.a.settings.AbRequest;
import com.telnonex.m.a.settings.ChannelNegotiateRequest;
import com.telnonex.m.a.settings.HardwareInfoResponse;
import com.telnonex.m.a.settings.Response2;
import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;
import com.telnonex.synchromesh.ErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ModemController
	implements ModemSessionListener
{
	@SuppressWarnings("unused")
	private final static Logger2 	log = Logger2.getLogger(ModemController.class);
	/**
	 * Starting number of writePdu attempts, and the value setRetryCount falls back to for negative
	 * input.
	 */
	private static	final int		MODEM_TX_RX_RETRY_COUNT = 3;
	
	/**
	 * Created on first use by sharedModem and reused afterwards.
	 */
	private static ModemController		singleton = null;
	
	/**
	 * Registered with the driver so its callbacks arrive on this object. Left null when the
	 * implementation class or its getInstance method cannot be found or invoked.
	 */
	final ModemDriver					audioSession;
	/**
	 * Supplies timeouts, receive rates and the volume and recording-path ranges. Negotiation
	 * writes the band's version and maximum FSK rate back into it.
	 */
	private ModemSettings	modemCaps;

	/**
	 * Upper bound on attempts per writePdu call; setRetryCount keeps it at 1 or more.
	 */
	int					modemRetryCount;
	/**
	 * These flags are set by driver callbacks or cancel, and read by threads waiting on COMM_LOOP.
	 * Each one is cleared at specific points in start, writePdu or stopHard.
	 */
	private boolean		ioComplete;
	private boolean		ioError;
	private boolean		ioInterrupt;
	private boolean		ioTransferError;
	private boolean		ioUserCancel;

    /**
     * Monitor shared by waiting callers and the notifying callbacks.
     */
    private final Object      COMM_LOOP = new Object();
    
    private ModemListener listener;
    
    /**
     * Filled by the driver during transferTxBuffer and cleared before each attempt.
     */
    private final byte          receivedData[];
    private int                 receivedByteCount;

    private boolean             startFinish;
    private boolean             stopFinish;

    /**
     * Passed to transferTxBuffer. It is 5 for the channel negotiation exchange and goes back to 2
     * after every transfer.
     */
    private int                 modemTxSyncCount;

    /**
     * Set from internalError through modemToABError. writePdu returns it and resets it to NOERR.
     */
    private ErrorCode             ioErrorCode;

    /**
     * Cleared by start, and filled by writePdu with byte counts, errors and transaction times.
     */
    private final BandStats                       stats;          

	
	private ModemController()
	{
		// Each reflective step that throws leaves the local null, and the field is then assigned
		// that null.
		ModemDriver audioSession = null;
		try
		{
			Class<?> mdClass = Class.forName( "com.telnonex.modem.ModemAudioSessionImpl" );
			Method method = mdClass.getMethod( "getInstance" );
			audioSession = (ModemDriver) method.invoke( null );
			audioSession.setModemAudioSessionListener( this );
		}
		catch ( ClassNotFoundException e1 ) {}
		catch ( NoSuchMethodException e ) {}
		catch ( IllegalAccessException e ) {}
		catch ( InvocationTargetException e ) {}
		this.audioSession = audioSession;
		
		ModemSettings cap = null;
		try
		{
			Class<?> commClass = Class.forName( "com.telnonex.modem.ModemCapabilitiesImpl" );
			Method method = commClass.getMethod( "getModemCapabilities" );
			cap = (ModemSettings) method.invoke( null );
		}
		catch ( ClassNotFoundException e1 ) {}
		catch ( NoSuchMethodException e ) {}
		catch ( IllegalAccessException e ) {}
		catch ( InvocationTargetException e ) {}
		this.modemCaps = cap;
		
		modemRetryCount = MODEM_TX_RX_RETRY_COUNT;
		receivedData = new byte[256];
		modemTxSyncCount = 2;
		ioErrorCode = ErrorCode.NOERR;
		
		stats = new BandStats();
	}
	
	/**
	 * Synchronized, so two threads that both ask first still share one instance.
	 */
	public static synchronized ModemController		sharedModem()
	{
		if ( singleton == null )
			singleton = new ModemController();
		
		return singleton;
	}
	
	/**
	 * Does a channel negotiation transaction with the Band.
	 * @return rcCode: ErrorCode result of the transaction.
	 */
	ErrorCode		sendChannelNegotiationPacket( HardwareInfoResponse chanNegRsp[], RevCode bandhVer[], ModemConfig.FskRate bandFSKrate[] )
	{
		// The three array parameters are single-slot outputs: the parsed response, the band
		// hardware version and the band's maximum FSK rate.
		ErrorCode rcCode = ErrorCode.NOERR;
		
		ChannelNegotiateRequest request = new ChannelNegotiateRequest();
		Response2[] response = new Response2[1];
		int[] responseLen = new int[1];
		
		log.debug("Modem: %.2f s: ---> sendChanNegPkt", getUtcNow() );
		rcCode = ErrorCode.NOERR;
		
		// Type/length/value fields: a protocol field followed by a max-FSK field that carries the
		// host receive rate as one byte. header.len counts all 7 data bytes.
		request.data[0] = 0x01;			//	Type - protocol
		request.data[1] = 0x01;			//	Length
		request.data[2] = 0x02;			// Value
		request.data[3] = 0x10;			// Value
		request.data[4] = 0x00;         // Value
		
		request.data[5] = 0x03;			//	Type - band max fsk
		request.data[6] = (byte) modemCaps.getHostRxMode().getRate();			//	Value
		request.header.len = 7;

		// A longer sync is used for this first exchange only. Both writePdu and the next line put
		// it back to 2.
		modemTxSyncCount = 5;

		rcCode = writePdu( request, response, 1 );
		
		modemTxSyncCount = 2; //reset
		
		if ( rcCode != ErrorCode.NOERR )
		{
			log.error("Modem: %.2f s: writePdu() returned error %s", this.getUtcNow(), rcCode.toString() );
			return rcCode;
		}
		
		
		boolean packetOK = false;		// packet received
		// The NAK id is compared before bit 7 is masked.
		if( response[0].header.id == AbPacket.AB_NAK )
		{
			log.error("Modem: %.2f s: NAK from band", getUtcNow());
			rcCode = ErrorCode.NAK;
		}
		else
		{
			//  and make sure the command handled in the response (from the band) is the same as what is stored in request
			response[0].header.id &= 0x7F;  // resetting bit 7
			// A response with no data bytes is rejected as well as one with a mismatched id.
			if( response[0].header.id != request.header.id || response[0].header.len <= 0 )
			{
				log.error("Modem: %.2f s: invalid response from band", getUtcNow());
				rcCode = ErrorCode.BAD_RSP;
			}
			else packetOK = true;
			if ( packetOK )
				log.debug("Modem: %.2f s: response is good!", this.getUtcNow());			
		}
			
		if( packetOK )
		{
			//  if the channeg response is here, and it's good, we can copy it into the channeg structure
			chanNegRsp[0] = (HardwareInfoResponse) response[0];
			
			boolean	chanProtoCompat = false;		// protocols compatible
			int chanIndex = 0;
			
			// Each case moves chanIndex past its own field, and errors jump it to header.len to
			// stop. Trace with len 7 and data 01 01 02 12 34 03 04: index 0 accepts the protocol,
			// index 2 reads version 0x1234, index 5 reads rate 4, and the loop ends at 7.
			while( chanIndex < chanNegRsp[0].header.len )
			{
				switch( chanNegRsp[0].data[chanIndex] )
				{
					case 0x01:		//	Type - protocol
						// The byte after the protocol type must be 0x01. Parsing then resumes at
						// the byte after it.
						if( chanNegRsp[0].data[++chanIndex] == 0x01 )
						{
							log.info("Modem: %.2f s: channeg protocols agree:%d!", getUtcNow(), (byte) 0x01 );
							chanProtoCompat = true;
							chanIndex++;
						}
						else
						{
							log.error("Modem: %.2f s: channeg protocols do not agree: req=%d resp=%d", getUtcNow(), (byte) 0x01, chanNegRsp[0].data[chanIndex] );
							rcCode = ErrorCode.BAD_CHANPROT;
							chanIndex = chanNegRsp[0].header.len;		//	 set up to finish
						}
						break;

					case 0x02:		//	Type - band HW Ver
						chanIndex++;
						// Big-endian 16-bit value, with each byte masked to stop sign extension;
						// for example 0x12, 0x34 gives 0x1234.
						bandhVer[0] = RevCode.getRevForCode( ( chanNegRsp[0].data[ chanIndex ] & 0xff ) << 8 | chanNegRsp[0].data[ chanIndex + 1 ] & 0xff );

						log.info("Modem: %.2f s: BAND hardware version = %s", this.getUtcNow(), bandhVer[0].toString() );
						chanIndex += 2;
						break;

					case 0x03:		//	Type - max Rate
						chanIndex++;
						// The raw signed byte is handed to getModeForRate without masking.
						bandFSKrate[0] = ModemConfig.FskRate.getModeForRate( chanNegRsp[0].data[ chanIndex  ] );
						log.info("Modem: %.2f s: BAND max FSK = %s", this.getUtcNow(), bandFSKrate[0].toString() );
						chanIndex++;
						break;


					default:		//	Unknown Type, log error, and finish for the time being
						// The increment inside the log call has no effect, because the index is
						// reset on the next line.
						log.error("Modem: %.2f s: ERROR: found INVALID channeg ID:%d", getUtcNow(), chanNegRsp[0].data[chanIndex++] );
						rcCode = ErrorCode.BAD_CHAN_ID;
						chanIndex = chanNegRsp[0].header.len;		//	 set up to finish
						break;
				}
			}

			//  check the protocols
			if( !chanProtoCompat )
			{
				log.error("Modem: %.2f s: never found channeg protocols field", getUtcNow() );
				rcCode = ErrorCode.BAD_CHANPROT;
			}
		}	//  process response

		log.debug("Modem: %.2f s: ---> sendChanNegPkt response len=%d rc=%s packetOK=%b", getUtcNow(), responseLen[0], rcCode.toString(), packetOK );
		
		return rcCode;
	}

	
	/**
	 * Tries to determine the protocol compatibility between host and band.
	 * @return rcCode: ErrorCode result of the negotiation.
	 */
	ErrorCode doChannelNegotiation()
	{
		ErrorCode rcCode = ErrorCode.NOERR;
		log.debug("Modem: %.2f s:  ---<< START CHANNEL NEGOTIATION >>---", getUtcNow() );
		
		HardwareInfoResponse[] chanNegRsp = new HardwareInfoResponse[1];

		RevCode[] bandhVer = new RevCode[1];
		ModemConfig.FskRate[] bandFSKrate = new ModemConfig.FskRate[1];
		// These defaults remain in effect when the band's response leaves out the version or rate
		// field.
		bandhVer[0] = RevCode.UNDEF;
		bandFSKrate[0] = ModemConfig.FskRate.MODE_2_ARY_FSK_1470;
		
		rcCode = sendChannelNegotiationPacket( chanNegRsp, bandhVer, bandFSKrate );
		if( rcCode != ErrorCode.NOERR )
		{
			log.error("Modem: %.2f s: error returned from sendChanNegPkt, error=%s", this.getUtcNow(), rcCode.toString() );
			// BAD_CHANPROT, BAD_CHAN_ID and NAK all become BAD_PROTOCOL; any other code is returned unchanged.
			switch (rcCode.getCode()) {
				case ErrorCode.BAD_CHANPROT_INT:
				case ErrorCode.BAD_CHAN_ID_INT:
				case ErrorCode.NAK_INT:
					rcCode = ErrorCode.BAD_PROTOCOL;
				default:
					break;
			}
		}
		else
		{
				if( bandhVer[0] == RevCode.UNDEF )
					 log.info("Modem: %.2f s: WARNING: band version reported as UNDEFINED!", getUtcNow() );
			
				//  record feature set in modemCaps object
				modemCaps.setBandHardwareVersion( bandhVer[0] );
				modemCaps.setBandMaxFskRate( bandFSKrate[0] );
	
				log.debug("Modem: %.2f s:  ---<< FINISHED CHANNEL NEGOTIATION >>---", this.getUtcNow() );
		}

		return rcCode;
	}


	
	/**
	 * Each loop pass resets the capabilities, applies the current recording path, starts the
	 * driver and waits up to 10 s for a callback. It then negotiates. Failures of the session
	 * itself end the loop at once. Negotiation failures other than cancel, band removal or volume
	 * override step the volume down. Below the minimum, the volume wraps to the maximum and the
	 * next path is tried: with min 3, max 5, volume 4, path 0, two failures give volume 5 on path
	 * 1. With a known configuration only one pass runs.
	 */
	public ErrorCode start( boolean keepAwake )
	{
		log.debug("START");

		stats.clear();
		
		int volume, recPath = 0;
		
		// Whenever we start a session, we need to start from
		// scratch, because this band might not be compatible
		// with this volume / recording path combination 
		modemCaps.reset();
		
		//  on initial start, we haven't determined band version, so set the fsk to whatever minimum is required by the modem
		audioSession.setRxMode( modemCaps.getCurrentFskRate() );
		
		// Do we already know this configuration works?
		boolean  bWasSet = modemCaps.hasSetModemSpeed();
			
			recPath = modemCaps.getRecordingPathIndex(); 
			volume = modemCaps.getCurrentVolume();
		
		ErrorCode rc;
		do
		{
			log.warn("Starting a chanNeg loop");
				
			modemCaps.reset();		//  do it this way to keep it clean at the beginning of each run through
				
			//  set modem's receive rate
			modemCaps.useRecordingPath( recPath ); // not set properly until setRxMode is called
			audioSession.setRxMode( modemCaps.getCurrentFskRate() );
	
			rc = ErrorCode.NOERR;
			startFinish = false;
			ioError = false;
			ioErrorCode = ErrorCode.NOERR;
			ioInterrupt = false;
			ioUserCancel = false;
			
			audioSession.start( keepAwake );
	
			synchronized (COMM_LOOP)
			{
		        // The flags are checked under the lock before waiting, so a callback that already
		        // fired is not missed.
		        if( !ioError && !ioInterrupt && !startFinish && !ioUserCancel )
		        {
		            try { COMM_LOOP.wait( 10000 ); } catch( InterruptedException ex ) {}
		        }
			}
	
			if( ioError )
			{
				log.error("audioSession aborted: IO ERROR " + ioErrorCode );
				rc = ioErrorCode;
	        }
	        else if( ioInterrupt )
	        {
	            log.error("audioSession aborted: Interrupted" );
	            rc = ErrorCode.CHAN_OPEN_FAIL;
	        }
	        else if( ioUserCancel )
	        {
	            log.error("audioSession aborted: User Cancelled" );
	            // Cleared here so the next start is not cancelled at once.
	            ioUserCancel = false;
	            rc = ErrorCode.CANCEL;
	        }
	        else if( !startFinish )
	        {
	            log.error("audioSession aborted: no callback received" );
	            rc = ErrorCode.CHAN_OPEN_FAIL;
	        }
			
	        if ( rc != ErrorCode.NOERR )
	        	break;
	        
			if( rc == ErrorCode.NOERR )
			{
				try
				{
					log.warn("Starting the chanNeg ");
					log.warn("Has determined FSK: " + bWasSet);
					rc = doChannelNegotiation();
					if( rc == ErrorCode.NOERR )
					{
						if (rc == ErrorCode.NOERR )
						{
							log.warn("ChanNeg was successful ");
							if ( ! bWasSet )
							{
								log.warn("But we need to save the audio path ");
								// The working path is saved only when the configuration was found
								// by this search.
								modemCaps.saveRecordingPath();
							}
						}
						else
							log.error("error returned from doChannelNegotiation, error=" + rc );
						break;
					}
					else if ( rc == ErrorCode.CANCEL )
					{
						log.warn("Got a cancel");
						break;
					}
					else if ( rc == ErrorCode.NO_BANDS_FOUND )
					{
						log.warn("Band removed");
						break; // out of the loop
					}
					else
					{
						log.warn("Got an error, but not a no-band error: " + rc);
						
						// Resets the driver and io flags before the next attempt, including for a
						// volume override, which then ends the loop.
						stopHard();
						if ( rc == ErrorCode.VOLUME_OVERRIDE )
							break;
					}
					
					// Fell through, try again
						volume--;
					
					if ( volume < modemCaps.getMinVolume() )
					{
						volume = modemCaps.getMaxVolume();
						recPath++; // try all the recording paths
					}
						
					// When the configuration was already known, its volume is left as it is.
					if( !bWasSet ) // If we already know that this configuration works, don't change it
						modemCaps.useVolume( volume );
				}
				catch( Exception e )
				{
					log.error("EXCEPTION calling doChannelNegotiation: " + e.toString());
					e.printStackTrace();
					rc = ErrorCode.CHAN_OPEN_FAIL;
					break;
				}
			}
		
			
		} while ( !bWasSet && ( recPath < modemCaps.getMaxRecordingPathIndex() ) );

		// Read by dumpStatistics to compute the session length.
		stats.syncStartTime = System.currentTimeMillis() / 1000.0;
		
		// When the search ran and every pass failed for an ordinary reason, the last error is
		// replaced by UNSUPPORTED_DEVICE.
		if ( bWasSet ==false && (rc != ErrorCode.NOERR && rc != ErrorCode.CANCEL && rc != ErrorCode.NO_BANDS_FOUND && rc != ErrorCode.VOLUME_OVERRIDE)) 
		{
			rc = ErrorCode.UNSUPPORTED_DEVICE;			
		}
		log.debug("START DONE");
		return rc;
	}

	/**
	 * Records the elapsed session time before resetting the driver.
	 */
	public boolean stop()
	{
		dumpStatistics();
		return stopHard();
	}
	
	public boolean cancel(  )
	{
		// COMM_LOOP is not notified, so a waiting caller sees the flag when its wait ends. The
		// flag stays set until resetCancel or start's cancel branch clears it, and while it is set
		// writePdu starts no new attempt.
		ioUserCancel = true;
		return true;
	}			
	
	public void resetCancel(  )
	{
		ioUserCancel = false;
	}
	
	/**
	 * Sends the request and waits txTimeout plus rxTimeout plus timeOutAdj seconds; for example 2
	 * + 3 + 1 gives a 6000 ms wait. A timeout, checksum failure or transfer error leads to another
	 * attempt. Driver-level transfer failures, errors, interrupts and cancels return at once.
	 */
	public ErrorCode writePdu( AbRequest request, Response2[] response, int timeOutAdj )
	{
		ErrorCode rc = ErrorCode.TIMEOUT;

		double tv0 = System.currentTimeMillis()/1000.0; 
		double	txTimeOut;
		double	rxTimeOut;
		double	totalTimeOut;

		txTimeOut = modemCaps.getTxTimeout();
		rxTimeOut = modemCaps.getRxTimeout() + timeOutAdj;
		totalTimeOut = txTimeOut + rxTimeOut;

		log.debug("Modem: %.2f s: writePdu timeouts: tx=%.2f s, rx=%.2f+%.2f=%.2f s",  getUtcNow(), txTimeOut, modemCaps.getRxTimeout(), (double)timeOutAdj,  rxTimeOut );
		
    	byte modemRetries = 0;
        while ( ( modemRetries < modemRetryCount	) && ( !ioError ) && ( !ioInterrupt ) && (!ioUserCancel ) )
        {
        	modemRetries++;
        	log.debug("Modem:: writePdu: Try # %d (syncs=%d)", modemRetries, modemRetryCount+1);
 		
			// Clears bytes left from an earlier attempt so they are not parsed as this response.
			Arrays.fill( receivedData, (byte) 0);
			
			ioComplete = false;
			ioTransferError = false;
			
			if(  listener!= null )
				listener.passAnimateModemTxLED();
			
			// convert request to MemoryStream and send to modem driver
			 ModemError transferResult = audioSession.transferTxBuffer( request.getByteStream(), modemTxSyncCount, txTimeOut, receivedData, rxTimeOut );

			 modemTxSyncCount = 2;       // Always reset to 2 after each transfer.

			if ( transferResult != ModemError.NOERR)
			{
				log.debug("Modem: %.2f s: writePdu() failed. error= %s", this.getUtcNow(), transferResult.toString() );

			}
		
			switch ( transferResult )
			{
			// Success, keep waiting
			case NOERR:
				// Six bytes of overhead are added to the payload; for example a len of 7 counts as
				// 13 bytes.
				stats.txBytes += ( request.header.len + 2 + 1 + 3  ); // payload plus packet overhead
						
				
				synchronized (COMM_LOOP)
				{
		            // The flags are rechecked under the lock so a callback that fired before the
		            // wait is not missed.
		            if( !ioComplete && !ioError && !ioInterrupt && !ioTransferError && !ioUserCancel )
		            {
		                try { COMM_LOOP.wait( (long) (totalTimeOut * 1000 ) ); } catch( InterruptedException ex ) {}
		            }
				}
				if( ioUserCancel )
				{
					log.debug("Modem: %.2f s: writePdu() user cancel", getUtcNow() );
					return ErrorCode.CANCEL;
				}

				if( ioComplete )
				{
					// response[0] is set before the checksum check, so it holds the last parsed
					// reply even when the attempt is retried.
					response[0] = Response2.getResponse( receivedData );
					boolean checksumOk = BinaryUtils.checkChecksum( receivedData, receivedByteCount - 1 );
					
					if ( stats != null )
					{
						// A response that could not be parsed adds nothing to rxBytes.
						stats.rxBytes += ((response[0] != null) ? response[0].header.len + 2 + 1 + 3  : 0);
					}
	
					if ( checksumOk )
					{
						if(  listener!= null )
							listener.passAnimateModemRxLED();
		
						if ( stats != null )
						{
							stats.cumTransactionTime += System.currentTimeMillis()/1000.0 - tv0;
							stats.totalTransactions += 1 ;
						}
						log.debug("Modem: %.2f s: writePdu() success", this.getUtcNow() );
						return ErrorCode.NOERR;
					} else {
						stats.transactionErrors++;
						log.debug("Modem: %.2f s: writePdu() fail: checksum error", this.getUtcNow());
					}
				}
				
				// The error and interrupt flags are cleared here so the next call starts clean,
				// and the saved code is handed back.
				if( ioError )
				{
					stats.transactionErrors++;
					log.debug("Modem: %.2f s: writePdu() fail: ioerror:code=%s", this.getUtcNow(), ioErrorCode.toString() );
					ioInterrupt = false;
					ioError = false;
					ErrorCode error = ioErrorCode;
					ioErrorCode = ErrorCode.NOERR;
					return error;
				}
				
				if( ioInterrupt )
				{
					log.debug("Modem: %.2f s: writePdu() fail: interrupt",this.getUtcNow() );
					ioInterrupt = false;
					return ErrorCode.INTERRUPT;
				}
				
				// Only logged; the break below leads to another attempt if any remain.
				if( ioTransferError )
					log.debug("Modem: %.2f s: writePdu() fail: transfer error", this.getUtcNow() );
				

				break;
				
				case VOLUME_LOW:
					return ErrorCode.LOW_AUDIO;
					
				case ROUTE_NOT_COMPATIBLE:
					return ErrorCode.NO_BANDS_FOUND;
					
				case SYSTEM_VOLUME_OVERRIDE:
					return ErrorCode.VOLUME_OVERRIDE;

				default:
						return ErrorCode.IOERR;
			}
        }
        
        // Reached when attempts run out or a flag stops the loop. Priority is error, then
        // interrupt, then cancel, then timeout. The cancel flag is not cleared here.
        if( ioError )
        {
        	stats.transactionErrors++;
			log.debug("Modem: %.2f s: writePdu() fail outside loop: ioerror:code=%s", this.getUtcNow(), ioErrorCode.toString() );
			ioInterrupt = false;
			ioError = false;
			ErrorCode error = ioErrorCode;
			ioErrorCode = ErrorCode.NOERR;
			return error;
        }

        if( ioInterrupt )
        {
        	log.debug("Modem: %.2f s: writePdu() fail outside loop: interrupt",this.getUtcNow() );
        	ioInterrupt = false;
        	return ErrorCode.INTERRUPT ;
        }
        if( ioUserCancel )
        {
        	log.debug("Modem: %.2f s: writePdu() fail outside loop: user cancel",this.getUtcNow() );
        	return  ErrorCode.CANCEL ;
        }
        
		log.debug("Modem: %.2f s: writePdu() fail: timeout", this.getUtcNow() );
		return rc;
	}
	
	/**
	 * For example, 0 becomes 1 and -1 becomes MODEM_TX_RX_RETRY_COUNT, which is 3; positive values
	 * are kept.
	 */
	public void setRetryCount( int retries )
	{

		modemRetryCount = retries;
		
		if ( modemRetryCount == 0 )
			modemRetryCount = 1; // Always try at least once
		else if( modemRetryCount < 0 )
			modemRetryCount = MODEM_TX_RX_RETRY_COUNT;
		
		log.debug("setRetryCount: setting retries = " + modemRetryCount );
	}
	
	/************************************************************
	 * 
	 * modem callbacks
	 * 
	 */
	@Override
	public void startFinished( ModemError error, String errInfo  )
	{
		 // The error argument is ignored. The flag is set before notifying, so start sees it
		 // whether or not it is already waiting.
		 startFinish = true;
		 synchronized( COMM_LOOP ) { COMM_LOOP.notify();  }
	}

	@Override
	public void stopFinished( ModemError error, String errInfo )
	{
		 stopFinish = true;
	}
	
	@Override
	public void transferFinished(  ModemError error, String errInfo, int byteCount)
	{
  	  // Ordinal 0 stores the byte count and wakes writePdu. Ordinals 8, 10, 11 and 12 wake it as a
  	  // transfer error. Any other result is ignored, so the waiter runs to its timeout.
  	  switch( error.ordinal() )
        {
            case 0:	// success
            	receivedByteCount = byteCount; 
            	ioComplete = true;
                synchronized( COMM_LOOP ) { COMM_LOOP.notify();  }
                break;

            // transfer errors
            case 8:
            case 10:
            case 11:
            case 12:
	            ioTransferError = true;
	            synchronized( COMM_LOOP ) { COMM_LOOP.notify();  }
            	break;
        	default:
        		break;
      }
		
	}
	@Override
	public void internalError(  ModemError error, String errInfo )
	{
		// The mapped code is stored before the notify, so the woken thread reads the new value.
		ioError = true;
		ioErrorCode = modemToABError( error );
		synchronized( COMM_LOOP ) { COMM_LOOP.notify();  }
		
	}
	@Override
	public void interrupt( int interrupt )
	{
		// Only the begin event wakes waiters. Both begin and end are passed to the listener
		// afterwards.
		switch ( interrupt )
		{
		case ModemConfig.BEGIN_INTERRUPTION:
			log.error("modemAudioSession_Interrupt: Begin");
			ioInterrupt = true;
			synchronized( COMM_LOOP ) { COMM_LOOP.notify();  }
			break;
			
		case ModemConfig.END_INTERRUPTION:
			log.error("modemAudioSession_Interrupt: End");
			break;
			
			
		default:
			log.error("modemAudioSession_Interrupt: Unknown=" + interrupt);
			// Other codes throw to the caller of interrupt, and the listener is not
			// told.
			throw new Error();
			
		}
		
		if( listener!= null  )
			listener.audioSessionInterrupt( interrupt );
		
	}

	
	/**************************************************
	 * 
	 * service code 
	 */
	
	void dumpStatistics()
	{
		// Seconds since start recorded syncStartTime.
		stats.deltaSyncTime = System.currentTimeMillis()/1000.0 - stats.syncStartTime;
	}

	
	/**
	 * Exceptions from the driver reset are logged rather than thrown. Every io flag except
	 * ioUserCancel and ioTransferError is cleared, and the result is always true.
	 */
	boolean		stopHard()
	{
		try
		{
			audioSession.reset();
		}
		catch( Exception e)
		{
			log.error("Caught exception in stopHard "+e.toString() );
		}

		startFinish = stopFinish = ioComplete = ioError = ioInterrupt = false;
		ioErrorCode = ErrorCode.NOERR;
		return true;
	}
	
	private ErrorCode modemToABError( ModemError error )
	{
		// Only ordinals 0, 1, 2 and 5 have their own codes; every other ordinal maps to IOERR.
		switch ( error.ordinal() )
		{
			case 0: return ErrorCode.NOERR;
			case 1: return ErrorCode.NO_BANDS_FOUND;
			case 2: return ErrorCode.LOW_AUDIO;
			case 5: return ErrorCode.INTERRUPT;
			default: return ErrorCode.IOERR;
		}
	}
	
	/**
	 * Wall-clock time in seconds, used for the log timestamps.
	 */
	private double	getUtcNow()
	{
		double tv0 = System.currentTimeMillis();
		return  tv0/1000.0;
	}
	

	/**
	 * Returns the live statistics object that writePdu keeps updating.
	 */
	BandStats bandStats( )
	{
		
		return stats;
	}
	
}
