/*
 * Runs one band connection and everything the app does over it: three sync sequences, firmware
 * transfer, connection-interval requests, and many single control-register reads and writes. Each
 * constructor builds one BandServices on the given transport. The firmware updater, the prober and
 * the configurator all receive that object, and DeviceSync receives the configurator and prober,
 * so every path reaches the band through the same services, which are opened last. Each sync binds
 * a Generator to DeviceSync, brackets its steps with preRun and postRun, and turns a SyncException
 * from those steps into a returned ErrorCode. A background ping-interval smear and the last
 * background sync start time are kept between calls.
 */
package com.telnonex.synchromesh;

import android.util.Log;

import com.telnonex.band.SummaryInterval;
import com.telnonex.bandservice.SyncSettings;
import com.telnonex.logging.Logger2;
import com.telnonex.core.values.Holder;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.Generator;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.MeasurementSite;
import com.telnonex.data.RecordingType;
import com.telnonex.firmware.FirmwareUpdater;
import com.telnonex.firmware.FirmwareUpdater.FirmwareMode;
import com.telnonex.dfu.image.AppearanceState;
import com.telnonex.message.ConnIntervalRequest;
import com.telnonex.message.DataPacket;
import com.telnonex.m.a.settings.DeviceInfoResponse;
import com.telnonex.synchromesh.BandServices.HelloInfo;
import com.telnonex.synchromesh.BandServices.PlatformType;
import com.telnonex.synchromesh.BandServices.Timeout;

import java.util.ArrayList;
import java.util.Random;

public class SyncStack
{
	private static final Logger2 log = Logger2.getLogger(SyncStack.class);
	
	/**
	 * Builds the collaborators in dependency order. The services object comes first because the
	 * updater, prober and configurator all take it, and the configurator and prober come before
	 * DeviceSync, which is built from them. The same GeoLocation instance is handed to the prober
	 * and configurator. The sync methods later update it in place with assign and never replace
	 * the field, so those collaborators see each new location without being rebuilt.
	 */
	public SyncStack(DeviceTransport dm, ActivityStore2 store,
			GeoLocation loc, FirmwareProgressListener l)
	{
		currentLocation = loc;
		services = new BandServices(dm, PlatformType.ON_IPHONE);
		burningMan = new FirmwareUpdater(store, services, dm);
		GeneratorProber diags = new GeneratorProber(store, services, currentLocation);
		configurator = new BandConfigurator(store, services, currentLocation);
		deviceSync = new DeviceSync(store, configurator, diags, l);
        rand = new Random();
        listener = l;
		// Opening happens only after every collaborator has been given this services object.
		services.open();
	}
	
	/**
	 * Creates a new stack on another transport, taking over the location,
	 * listener and firmware state of an existing one.
	 */
	SyncStack(DeviceTransport dm, ActivityStore2 store, SyncStack old)
	{
		// The location and listener are taken from the old stack, not passed in. The location
		// field then refers to the very same GeoLocation instance, so an assign made through
		// either stack is seen by both.
		currentLocation = old.currentLocation;
		listener = old.listener;
		services = new BandServices(dm, PlatformType.ON_IPHONE);
		// The updater is built from the old updater rather than from the store, which is how the
		// old stack's firmware state moves onto the new transport. This constructor does not close
		// the old stack's services; calling destroy on the old instance does that.
		burningMan = new FirmwareUpdater(services,
		                                 dm, old.burningMan);
		GeneratorProber diags = new GeneratorProber(store, services, currentLocation);
		configurator = new BandConfigurator(store, services, currentLocation);
		deviceSync = new DeviceSync(store, configurator, diags, listener);
        rand = new Random();
		services.open();
	}
	
	/**
	 * Closes the one services object that every collaborator was built on. No other cleanup is
	 * done here.
	 */
	void destroy() {
	    if (services != null) services.close();
	}
	
	/**
	 * Full sync that pushes every setting unconditionally, while the foreground and background
	 * variants write goals, alerts, alarms, naps and user items only when they are dirty.
	 * setGenerator and preRun sit outside the try, so a SyncException from them reaches the caller
	 * instead of becoming a result code, and postRun is then skipped. Inside the try, the first
	 * failing step ends the sequence; postRun still runs and the error code is returned.
	 */
	public ErrorCode bigfastSync(Generator gen, GeoLocation loc)
			throws SyncException
	{
		// Resets both the ping smear and the background start time, so the next background-rate
		// ping request picks a fresh random interval.
		clear_smear();
		// Copies the caller's location into the shared object held by the configurator and prober.
		currentLocation.assign(loc);
		
		long t0, t1;
		t0 = System.currentTimeMillis();
		
		log.info("==");
		log.info("== BIGFAST SYNC BEGIN == ('%s' %s_%d)",
		             gen.name(), gen.serial(), gen.dbid());
		log.info("== " + gen.bleMacAddress());
		log.info("Location: " + currentLocation);
		
		ErrorCode result = ErrorCode.NOERR;
		deviceSync.setGenerator(gen);
		deviceSync.preRun();
		try
		{
			// One timeout object of 5 serves every step except the record fetch, which gets its
			// own 30 and 10.
			BandServices.Timeout D5 = new BandServices.Timeout(5);
			deviceSync.setTime(D5);
			// The next DST change is written only when marked dirty; time and preferred timezone
			// are always written.
			if (deviceSync.nextDstDirty())
			    deviceSync.setNextDst(D5);
			deviceSync.setPreferredTz(D5);
			deviceSync.fsUuid(D5);
			// The value returned by hello is kept as a timestamp in seconds, as the day arithmetic
			// below shows, and is the base for the days-back window.
			int helloTime = deviceSync.hello(D5);
            deviceSync.sendHardwarePersonality();
			deviceSync.setLoc(D5);

			// Only this sync calls setLoc and setRegs; the foreground and background sequences
			// skip both.
			deviceSync.setRegs(D5, 26, 1);
			deviceSync.setDefFilt(D5);
			deviceSync.checkPromiscuity(D5);

			// Each setX is followed by its xSent call. A throw from setX jumps to the catch, so
			// xSent runs only after a write that did not throw.
			deviceSync.setGoals(D5);
			deviceSync.goalSent();

			deviceSync.setAlerts(D5);
			deviceSync.alertSent();

			deviceSync.setAlarms(D5);
			deviceSync.alarmSent();

			deviceSync.setNaps(D5);
			deviceSync.napSent();
			
			deviceSync.setUserItems(D5);
			deviceSync.userItemsSent();
			deviceSync.notifyUserSent();

			deviceSync.setDnotes(D5);

			deviceSync.setVibrateOnLoss(D5);

			deviceSync.calibrate(D5);

            // Optional catch-up window. With extraDays 2 and helloTime 1,000,000: startAt =
            // 1,000,000 - 3 * 86,400 = 740,800. The record id for that time replaces nextRecId
            // only when it is greater than the current value.
            int extraDays = deviceSync.getSyncDaysBack();
            log.debug("nextRecId = " + deviceSync.nextRecId());
            log.debug("syncDaysBack = " + extraDays);
            // Zero or negative days back leave nextRecId untouched.
            if (extraDays > 0)
            {
                int hello_timestamp = helloTime;
                long startAt = hello_timestamp - (extraDays + 1) * 24 * 60 * 60;
                long extendedStartId = deviceSync.recIdForTime(startAt);
                log.debug("recIdForTime = " + extendedStartId);
                if (extendedStartId > deviceSync.nextRecId()) {
                    log.debug("changing next rec ID");
                    deviceSync.setNextRecId(extendedStartId);
                }
            }

            // Fetches from the next record id up to Long.MAX_VALUE, so no upper id limit is
            // applied. The two timeouts here are 30 and 10; the background sync passes 90 and 15.
            deviceSync.getRecs(deviceSync.nextRecId(), Long.MAX_VALUE,
					new BandServices.Timeout(30),
					new BandServices.Timeout(10));

			deviceSync.restoreToday(D5);
		}
		catch (SyncException e)
		{
			log.error("SyncStack got exception " + e.err, e);
			result = e.err;
		}
		// Runs after success and after a caught SyncException alike, so the run is always closed
		// once preRun succeeded.
		deviceSync.postRun();
		
		t1 = System.currentTimeMillis();
		log.info("==  BIGFAST SYNC END  == result: %s ('%s' %s_%d) elapsed: %f",
				result, gen.name(), gen.serial(), gen.dbid(), (t1-t0)/1000.0f);
        // A successful full sync sets days back to 0, so the next sync does not compute the
        // extended window again. A failed sync keeps the request for another attempt.
        if (result == ErrorCode.NOERR) {
            deviceSync.setSyncDaysBack(0);
        }
        log.info("==");
		return result;
	}
	
	
	/**
	 * Same frame as bigfastSync with a lighter sequence. hello comes before the DST and timezone
	 * writes, its return value is not used, and setLoc, setRegs and the days-back window are
	 * skipped. The five settings groups are written only when dirty. syncDaysBack is never read
	 * here, yet a NOERR result still sets it to 0.
	 */
	public ErrorCode foregroundSync(Generator gen, GeoLocation loc) 
			throws SyncException
	{
		clear_smear();
		currentLocation.assign(loc);
		
		long t0, t1;
		t0 = System.currentTimeMillis();
		
		log.info("==");
		log.info("== FOREGROUND SYNC BEGIN == ('%s' %s_%d)",
		             gen.name(), gen.serial(), gen.dbid());
		log.info("== " + gen.bleMacAddress());
		log.info("Location: " + currentLocation);
		
		ErrorCode result = ErrorCode.NOERR;
		deviceSync.setGenerator(gen);
		deviceSync.preRun();
		try
		{
			// Timeouts of 3, 5, 10 and 30 are built once and shared by the steps below.
			BandServices.Timeout D3 = new BandServices.Timeout(3);
			BandServices.Timeout D5 = new BandServices.Timeout(5);
			BandServices.Timeout D10 = new BandServices.Timeout(10);
			BandServices.Timeout D30 = new BandServices.Timeout(30);
			
			deviceSync.setTime(D5);
			deviceSync.fsUuid(D5);
			deviceSync.hello(D5);
			if (deviceSync.nextDstDirty())
			    deviceSync.setNextDst(D5);
			deviceSync.setPreferredTz(D5);
            deviceSync.sendHardwarePersonality();
			deviceSync.setDefFilt(D5);
			deviceSync.checkPromiscuity(D5);

			// Each dirty check gates both the write and its matching xSent call, so a clean item
			// costs no band traffic.
			if (deviceSync.goalDirty()) {
				deviceSync.setGoals(D5);
				deviceSync.goalSent();
			}

			if (deviceSync.alertDirty()) {
				deviceSync.setAlerts(D5);
				deviceSync.alertSent();
			}

			if (deviceSync.alarmDirty()) {
				// Alarms get the longer 10 timeout, while the other settings groups use 5.
				deviceSync.setAlarms(D10);
				deviceSync.alarmSent();
			}

			if (deviceSync.napDirty()) {
				deviceSync.setNaps(D5);
				deviceSync.napSent();
			}
			
			if (deviceSync.userItemsDirty()) {
				deviceSync.setUserItems(D5);
				deviceSync.userItemsSent();
			}
			// Called whether or not user items were dirty, unlike userItemsSent above.
			deviceSync.notifyUserSent();

			deviceSync.setDnotes(D5);
			// Vibrate-on-loss uses the shortest timeout, 3, and calibration the longest, 30.
			deviceSync.setVibrateOnLoss(D3);
			deviceSync.calibrate(D30);
            log.debug("nextRecId = " + deviceSync.nextRecId());
			// The record fetch starts at the stored next id with no days-back adjustment.
			deviceSync.getRecs(deviceSync.nextRecId(), Long.MAX_VALUE, D30, D10);
			deviceSync.restoreToday(D5);
		}
		catch (SyncException e)
		{
			log.error("SyncStack got exception " + e.err, e);
			result = e.err;
		}
		deviceSync.postRun();
		
		t1 = System.currentTimeMillis();
		log.info("==  FOREGROUND SYNC END  == result: %s ('%s' %s_%d) elapsed: %f",
				result, gen.name(), gen.serial(), gen.dbid(), (t1-t0)/1000.0f);
        log.info("==");
        if (result == ErrorCode.NOERR) {
            deviceSync.setSyncDaysBack(0);
        }
        return result;
	}
	
	
	/**
	 * Records the start time before anything else, so lastBgSyncStartTime reports this attempt
	 * even if it fails or throws. clear_smear is not called, so the smear chosen by
	 * enableSyncMePingsAtBackgroundRate survives background syncs. Days back is not reset on
	 * success here.
	 */
	public ErrorCode backgroundSync(Generator gen, GeoLocation loc)
			throws SyncException
	{
		lastBgSyncStart = System.currentTimeMillis();
		currentLocation.assign(loc);
		
		long t0, t1;
		t0 = System.currentTimeMillis();
		
		log.info("==");
		log.info("== BACKGROUND SYNC BEGIN == ('%s' %s_%d)",
		             gen.name(), gen.serial(), gen.dbid());
		log.info("== " + gen.bleMacAddress());
		log.info("Location: " + currentLocation);
		
		ErrorCode result = ErrorCode.NOERR;
		deviceSync.setGenerator(gen);
		deviceSync.preRun();
		try
		{
			// The timeouts run larger than in the other syncs, up to 90 for the record fetch.
			BandServices.Timeout D3 = new BandServices.Timeout(3);
			BandServices.Timeout D5 = new BandServices.Timeout(5);
			BandServices.Timeout D10 = new BandServices.Timeout(10);
			BandServices.Timeout D15 = new BandServices.Timeout(15);
			BandServices.Timeout D30 = new BandServices.Timeout(30);
			BandServices.Timeout D90 = new BandServices.Timeout(90);
			
			// The file-system UUID is read before the time is set here, the reverse of the other
			// two syncs.
			deviceSync.fsUuid(D5);
			deviceSync.setTime(D5);
			deviceSync.setPreferredTz(D5);
			// hello runs only when min() returns 0, with a timeout of 15 instead of 5.
			if (deviceSync.min() == 0) {
			    deviceSync.hello(D15);
			}
            deviceSync.sendHardwarePersonality();
			deviceSync.checkPromiscuity(D5);

			if (deviceSync.goalDirty()) {
				deviceSync.setGoals(D5);
				deviceSync.goalSent();
			}

			if (deviceSync.alertDirty()) {
				deviceSync.setAlerts(D5);
				deviceSync.alertSent();
			}

			if (deviceSync.alarmDirty()) {
				deviceSync.setAlarms(D10);
				deviceSync.alarmSent();
			}

			if (deviceSync.napDirty()) {
				deviceSync.setNaps(D5);
				deviceSync.napSent();
			}
			
			if (deviceSync.userItemsDirty()) {
				deviceSync.setUserItems(D5);
				deviceSync.userItemsSent();
			}
			
			// The DST write comes after the settings groups in this sequence, and notifyUserSent
			// follows it whether or not anything was dirty.
			if (deviceSync.nextDstDirty())
			    deviceSync.setNextDst(D5);
			deviceSync.notifyUserSent();
		

			deviceSync.setDefFilt(D5);
			deviceSync.setDnotes(D5);
			deviceSync.setVibrateOnLoss(D5);
			deviceSync.calibrate(D30);
            log.debug("nextRecId = " + deviceSync.nextRecId());
			// Record fetch with the largest timeouts of the three syncs: 90 and 15.
			deviceSync.getRecs(deviceSync.nextRecId(), Long.MAX_VALUE, D90, D15);
			deviceSync.restoreToday(D5);
		}
		catch (SyncException e)
		{
			log.error("SyncStack got exception " + e.err, e);
			result = e.err;
		}
		deviceSync.postRun();
		
		t1 = System.currentTimeMillis();
		log.info("==  BACKGROUND SYNC END  == result: %s ('%s' %s_%d) elapsed: %f",
				result, gen.name(), gen.serial(), gen.dbid(), (t1-t0)/1000.0f);
		log.info("==");
		return result;
	}
	
	
	/**
	 * Delegates to the configurator and turns its SyncException into the returned code. Nothing is
	 * logged on failure.
	 */
	public ErrorCode resetBand(Generator gen)
	{
		ErrorCode result;
		try
		{
			configurator.resetBand(gen);
			result = ErrorCode.NOERR;
		}
		catch (SyncException e)
		{
			result = e.err;
		}
		return result;
	}
	
	/**
	 * Hands the generator and image bytes to the updater and returns its code directly. hasMxu
	 * reports what the updater holds and clearMxu drops it.
	 */
	public ErrorCode setMxu(Generator g, byte[] data)
	{
		return burningMan.initialize(g, data);
	}
	
	boolean hasMxu()
	{
		return burningMan.notEmpty();
	}
	
	public void clearMxu() {
	    burningMan.clear();
	}
	
	/**
	 * Equivalent to sendFirmware(false).
	 */
	public ErrorCode sendFirmware()
	{
		return sendFirmware(false);
	}
	
	/**
	 * Progress callbacks are forwarded to the listener as percentages. The completion notification
	 * fires only when sendFirmwareForFlip returns true; a false return still yields NOERR with no
	 * completion event. A SyncException is logged and becomes the return value. The 60 and the
	 * timeout of 5 are passed to the updater as they stand.
	 */
	public ErrorCode sendFirmware(boolean slowMode)
	{
		ErrorCode result = ErrorCode.NOERR;
		try
		{
		    if (burningMan.sendFirmwareForFlip(new ProgressTracker.ProgressListener() {
		        @Override
		        public void reportProgress(int percentDone) {
		            listener.notifyFirmwareDownloadProgress(percentDone);
		        }
		    }, 60, new BandServices.Timeout(5)))
		    {
		        listener.notifyFirmwareDownloadComplete();
		    }
		}
		catch (SyncException e)
		{
			result = e.err;
			log.error("sendFirmware failed with " + e.err, e);
		}
		return result;
	}
	
	/**
	 * Any SyncException from activation becomes the return value; nothing is logged.
	 */
	public ErrorCode activateFirmware()
	{
		ErrorCode result = ErrorCode.NOERR;
		try
		{
			burningMan.activateFirmware();
		}
		catch (SyncException e)
		{
			result = e.err;
		}
		return result;
	}
	
	/**
	 * reprogram firmware update
	 * @param newDfu
	 * @return error code 
	 */
	public ErrorCode reprogramDevice(boolean newDfu) {
		try {
			// true selects FP_NEW_DFU and false selects FP_SYNC. Progress goes to the listener,
			// but this method sends no completion notification.
			FirmwareMode mode = newDfu ? FirmwareMode.FP_NEW_DFU : FirmwareMode.FP_SYNC;
			burningMan.reprogramDevice(mode, new ProgressTracker.ProgressListener() {
				@Override
				public void reportProgress(int percentDone) {
					listener.notifyFirmwareDownloadProgress(percentDone);
				}
			});
			return ErrorCode.NOERR;
		} catch (SyncException se) {
			return se.err;
		}
	}
	
	/**
	 * Passes through what the updater reports it expects from the band next.
	 */
	AppearanceState nextExpectedAppearance()
	{
		return burningMan.nextExpectedAppearance();
	}
	
	/**
	 * Only asks the shared services to cancel. A sync blocked inside DeviceSync on that services
	 * object is the call that can be interrupted.
	 */
	public void cancel() {
		log.debug("SyncStack got cancel");
		services.cancel();
		log.debug("SyncStack cancel done");
	}

	/**
	 * Does the same work as cancel: both only call services.cancel, and they differ only in log
	 * text.
	 */
	public void kill() {
		log.debug("SyncStack got kill");
		services.cancel();
		log.debug("SyncStack kill done");
	}

	public ErrorCode enableSyncMePings() {
		// Requests a ping every 1, the smallest interval the log message describes.
		return enableSyncMePings(1);
	}
	/**
	 * Writes the ping interval, in minutes as the log says, to control register 34. Values above
	 * 60 are rejected with PARAM_ERR before any write. Zero is accepted and is what
	 * disableSyncMePings sends. No lower bound is checked here.
	 */
	ErrorCode enableSyncMePings(int modulus)
	{
        if (modulus > 60) {
            return ErrorCode.PARAM_ERR;
        }
		ErrorCode result = services.setControlRegister(34, modulus);
		if (result == ErrorCode.NOERR)
		{
			log.info("Sync me pings every "+modulus+" minutes");
		}
		else
		{
			log.error("error setting sync me ping interval: "+result);
		}
		return result;
	}
	
	/**
	 * Clears the smear first, so a later background-rate request picks a new random value.
	 */
	public ErrorCode enableSyncMePingsAtForegroundRate() {
	    clear_smear();
	    return enableSyncMePings(SyncSettings.getForegroundSyncInterval());
	}
	
	/**
	 * When the configured background interval is exactly 20, the band is sent a value from 16 to
	 * 20 instead: 16 + nextInt(5) covers 16..20. That value is picked once and reused until
	 * clear_smear runs. Example: nextInt returns 3, so 19 is sent now and on later calls. Any
	 * other configured rate is sent as it is and clears the stored smear.
	 */
	public ErrorCode enableSyncMePingsAtBackgroundRate() {
	    int rate = SyncSettings.getBackgroundSyncInterval();
	    if (rate == 20) {
	        int smear = lastBackgroundPingMeSmear;
	        // 0 means no smear has been picked yet; a picked smear is at least 16, so it can never
	        // be mistaken for 0.
	        if (smear == 0) {
	            smear = 16 + rand.nextInt(5);
	            log.info("Background modulo smeared from 20 to " + smear);
	            lastBackgroundPingMeSmear = smear;
	        }
	        rate = smear;
	    } else {
	        clear_smear();
	    }
	    return enableSyncMePings(rate);
	}
	
    public ErrorCode disableSyncMePings() {
        return enableSyncMePings(0);
    }
    
    /**
     * Tries the V2 connection-parameter packet first when the hardware version allows it. result
     * starts as NAK so that hardware without V2 goes straight to the V1 fallback, a 16-bit write
     * of the foreground connect rate. A V2 NAK or UNSUPPORTED_OPERATION also takes the fallback.
     * On success, NOERR is returned only when supportsV2ConnectionParameters is true at the end;
     * otherwise it becomes OVERLAPPING. That check reads the hardware version again.
     */
    public ErrorCode setForegroundConnectionInterval() {
        final int fastestConnectRate = SyncSettings.getFastestConnectRate();
        // Rates below 8 throw AssertionError explicitly, whatever the JVM assertion setting. This
        // keeps the division below from ever dividing by zero and keeps the minimum floor
        // meaningful.
        if (fastestConnectRate < 8) throw new AssertionError();
        ErrorCode result = ErrorCode.NAK;
        if (supportsV2ConnectionParameters()) {
            DataPacket p = new DataPacket();
            p.id = 4102;
            int maxRate = fastestConnectRate;
            // Example: fastest rate 30 gives max 30 and min max(10, 8) = 10. Fastest rate 20 gives
            // min max(0, 8) = 8.
            int minRate = Math.max(fastestConnectRate - 20, 8);
            int supervision = 3000;
            // Latency is the supervision timeout divided by the rate, less 6, capped at 10. For
            // rate 30: 3000/30 - 6 = 94, capped to 10. For rate 400: 3000/400 = 7, minus 6 is 1.
            int slaveLatency = Math.min(supervision / fastestConnectRate - 6, 10);
            log.debug("BKC DEBUG Setting min to " + minRate + " and max to " +
                      fastestConnectRate + ", latency to " + slaveLatency +
                      " and timeout to " + supervision);
            Log.d("RATTE_foreground:", "BKC DEBUG Setting min to " + minRate + " and max to " +
                      fastestConnectRate + ", latency to " + slaveLatency +
                      " and timeout to " + supervision);
            p.data = new ConnIntervalRequest(minRate, maxRate, slaveLatency, supervision);
            result = services.writeCommandReg(p);
        }
        if (result == ErrorCode.UNSUPPORTED_OPERATION || result == ErrorCode.NAK) {
            log.error("setForegroundConnectionInterval V2 got " + result +
                          ", trying V1 interface");
            Log.d("RATTE_background:", "setForegroundConnectionInterval V2 got " + result +
                              ", trying V1 interface");
            // The fallback sends the separate foreground connect rate setting, not the fastest
            // rate used by the V2 packet.
            int connRate = SyncSettings.getForegroundConnectRate();
            // The flag is cleared before the V1 write, whatever that write returns.
            useV2ConnectionRequestForForegroundAndBackgroundSyncToo = false;
            result = services.writeCommandReg16(4097, connRate);
        }
        if (result != ErrorCode.NOERR) {
            log.error("setForegroundConnectionInterval got " + result);
            Log.d("RATTE_foreground:", "setForegroundConnectionInterval got " + result);
        } else if (!supportsV2ConnectionParameters()) {
            result = ErrorCode.OVERLAPPING;
        }
        return result;
    }
    
    /**
     * Same V2-then-V1 flow as the foreground variant, but the V2 packet carries fixed values: min
     * and max 1000, latency 0, supervision 4000. The fastest connect rate is read only for the
     * assertion. The fallback writes the background connect rate.
     */
    public ErrorCode setBackgroundConnectionInterval() {
        final int fastestConnectRate = SyncSettings.getFastestConnectRate();
        if (fastestConnectRate < 8) throw new AssertionError();
        ErrorCode result = ErrorCode.NAK;
        if (supportsV2ConnectionParameters()) {
            DataPacket p = new DataPacket();
            p.id = 4102;
            int maxRate = 1000;
            int minRate = 1000;
            int supervision = 4000;
            int slaveLatency = 0;
            log.debug("BKC DEBUG Setting min to " + minRate + " and max to " +
                          maxRate + ", latency to " + slaveLatency +
                          " and timeout to " + supervision);
            log.debug("BKC DEBUG Setting min to " + minRate + " and max to " +
                          maxRate + ", latency to " + slaveLatency +
                          " and timeout to " + supervision);
            Log.d("RATTE_background:", "BKC DEBUG Setting min to " + minRate + " and max to " +
                      maxRate + ", latency to " + slaveLatency +
                      " and timeout to " + supervision);
            p.data = new ConnIntervalRequest(minRate, maxRate, slaveLatency, supervision);
            result = services.writeCommandReg(p);
        }
        if (result == ErrorCode.UNSUPPORTED_OPERATION || result == ErrorCode.NAK) {
            log.error("setBackgroundConnectionInterval V2 got " + result +
                          ", trying V1 interface");
            Log.d("RATTE_background:", "setBackgroundConnectionInterval V2 got " + result +
                              ", trying V1 interface");
            // The V1 value comes from the background setting, whichever rate the V2 packet would
            // have requested.
            int connRate = SyncSettings.getBackgroundConnectRate();
            useV2ConnectionRequestForForegroundAndBackgroundSyncToo = false;
            result = services.writeCommandReg16(4097, connRate);
        }
        if (result != ErrorCode.NOERR) {
            log.error("setBackgroundConnectionInterval got " + result);
            Log.d("RATTE_background:", "setBackgroundConnectionInterval got " + result);
        } else if (!supportsV2ConnectionParameters()) {
            result = ErrorCode.OVERLAPPING;
        }
        return result;
    }
    
    /** Like setForegroundConnectionInterval except that it uses
     * a slave latency of 0. */
    public ErrorCode setFastestConnectionInterval() {
        final int fastestConnectRate = SyncSettings.getFastestConnectRate();
        if (fastestConnectRate < 8) throw new AssertionError();
        ErrorCode result = ErrorCode.NAK;
        if (supportsV2ConnectionParameters()) {
            DataPacket p = new DataPacket();
            p.id = 4102;
            int maxRate = fastestConnectRate;
            // Same minimum as the foreground variant. Example: fastest rate 25 gives min max(5, 8)
            // = 8 and max 25.
            int minRate = Math.max(fastestConnectRate - 20, 8);
            int supervision = 3000;
            int slaveLatency = 0;
            log.debug("BKC DEBUG Setting min to " + minRate + " and max to " +
                          fastestConnectRate + ", latency to " + slaveLatency +
                          " and timeout to " + supervision);
            p.data = new ConnIntervalRequest(minRate, maxRate, slaveLatency, supervision);
            result = services.writeCommandReg(p);
        }
        if (result == ErrorCode.UNSUPPORTED_OPERATION || result == ErrorCode.NAK) {
            log.error("setFastestConnectionInterval V2 got " + result +
                          ", trying V1 interface");
            useV2ConnectionRequestForForegroundAndBackgroundSyncToo = false;
            // The V1 fallback sends the fastest rate itself, not a separate setting as the
            // foreground and background variants do.
            result = services.writeCommandReg16(4097, fastestConnectRate);
        }
        if (result != ErrorCode.NOERR) {
            log.error("setFastestConnectionInterval got " + result);
        } else if (!supportsV2ConnectionParameters()) {
            result = ErrorCode.OVERLAPPING;
        }
        return result;
    }
    
    /**
     * Requests a 30 to 50 connection interval with no slave latency
     * and an 8000 supervision timeout (V1 fallback: rate 50).
     */
    public ErrorCode setFasterThanFastConnectionInterval() {
        // NAK start value sends hardware without V2 straight to the V1 write of 50.
        ErrorCode result = ErrorCode.NAK;
        if (supportsV2ConnectionParameters()) {
            DataPacket p = new DataPacket();
            p.id = 4102;
            p.data = new ConnIntervalRequest(30,50,0,8000);
            result = services.writeCommandReg(p);
        }
        if (result == ErrorCode.UNSUPPORTED_OPERATION || result == ErrorCode.NAK) {
            useV2ConnectionRequestForForegroundAndBackgroundSyncToo = false;
            result = services.writeCommandReg16(4097, 50);
        }
        if (result != ErrorCode.NOERR) {
            log.error("setFasterThanFastConnectionInterval got " + result);
        } else if (!supportsV2ConnectionParameters()) {
            result = ErrorCode.OVERLAPPING;
        }
        return result;
    }

    /**
     * Keeps only the low byte of the hardware version. Example: 0x0110 gives 0x10 = 16, which is
     * supported; 0x010E gives 14, which is not. A SyncException leaves v at -1, which fails the >
     * 14 test, so a failed read counts as no V2 support.
     */
    private boolean supportsV2ConnectionParameters() {
        int v = -1;
        try {
            v = services.hardwareVersion() & 0xff;
        }
        catch (SyncException e1) {
        }
        log.error("hardware version: " + v);
        return (v > 14);
    }
	
	/**
	 * Enables all band notifications.
	 */
	public ErrorCode enableAllNotifications()
	{
		ErrorCode result = services.setControlRegister(36, 79);
		if (result != ErrorCode.NOERR)
			log.error("enableAllNotifications got " + result);
		return result;
	}
	
	/**
	 * Reads the type of the recording in progress.  The overall error
	 * state is returned separately.
	 * 
	 * @param currType receives the current recording type
	 * @return execution status
	 */
	public ErrorCode readRecordingInProgressState(int[] currType)
	{
		Timeout D4 = new Timeout(4);
		// Reads register 25, the same register startRecordingOfType and stopRecording write.
		ErrorCode result = services.getControlRegister((byte) 25, currType, D4);
		if (result != ErrorCode.NOERR)
			log.error("readRecordingInProgressState got " + result);
		return result;
	}
	
	/**
	 * Start a type of recording
	 * @param recType the type of recording to start
	 * @see RecordingType
	 * @return execution status
	 */
	public ErrorCode startRecordingOfType(RecordingType recType)
	{
		int type;
		// Maps SLEEP, TIMED and NAP to 1, 2 and 3. Any other type returns PARAM_ERR before
		// anything is written. stopRecording writes 0 to the same register.
		switch (recType)
		{
		case SLEEP:
			type = 1;
			break;
		case TIMED:
			type = 2;
			break;
		case NAP:
			type = 3;
			break;
		default:
			log.error("Unknown recording type " + recType);
			return ErrorCode.PARAM_ERR;
		}
		log.info("startRecordingOfType(" + recType+ ")");

		Timeout D4 = new Timeout(4);
		ErrorCode result = services.setControlRegister(25, type, null, D4);
		if (result != ErrorCode.NOERR)
		    log.error("startRecordingOfType got " + result);
		
		return result;
	}
	
	/** stopRecording
	 */
	public ErrorCode stopRecording()
	{
		log.info("stopRecording()");
		
		Timeout D4= new Timeout(4);
		// 0 on register 25 is kept apart from the start values 1 to 3.
		ErrorCode result = services.setControlRegister(25, 0, null, D4);
		if (result != ErrorCode.NOERR)
		    log.error("stopRecording got " + result);
		
		return result;
	}
	
	/**
	 * Read if the watch is in live step mode
	 * 
	 * @param out_liveStepsMode
	 * 		true if the watch is in live step mode
	 * @return execution status
	 */
	public ErrorCode readLiveStepsMode(Holder<Boolean> out_liveStepsMode)
	{
		log.info("readLiveStepsMode()");
		// Tests mask 32 of register 35, the same mask enableLiveStepData sets or clears.
		ErrorCode result = testRegisterBit(35, 32, out_liveStepsMode);
		if (result != ErrorCode.NOERR)
			log.error("readLiveStepsMode got " + result);
		return result;
	}
	
	/**
	 * Enable live steps data
	 */
	public ErrorCode enableLiveStepData (boolean enable)
	{
		log.info("enableLiveStepData(" + enable + ")");
		// Only the mask and direction are passed; the configurator chooses the register.
		// Vibrate-on-loss uses mask 16 the same way.
		ErrorCode result = setClearNotifBit(32, enable);
		if (result != ErrorCode.NOERR)
			log.error("enableLiveStepData got " + result);
		return result;
	}
	
	/**
	 * Read the power mode
	 * 
	 * @param out_mode
	 * 		integer containing the mode
	 * @return execution status
	 */
	public ErrorCode readPowerMode (int[] out_mode)
	{
		Timeout D4 = new Timeout(4);
		// Register 101 is also written by setPowerMode, setpower2 and setpower3.
		ErrorCode result = services.getControlRegister((byte) 101, out_mode, D4);
		if (result != ErrorCode.NOERR)
			log.error("readPowerMode got " + result);
		return result;
	}
	
	/**
	 * Set the power mode
	 * 
	 * @param mode
	 * 		The mode to set, 1 or 2
	 * @return execution status
	 */

	public ErrorCode setPowerMode (int mode)
	{
		 // the mode must be 1 or 2
		if ((mode < 1) || (mode > 2))
		{
			// Out-of-range modes escape as an AssertionError instead of an error code, and nothing
			// is written.
			throw new AssertionError();
		}
		
		log.info("setPowerMode(" + mode + ")");
		
                // Writes use a timeout of 2, shorter than the read's 4.
                Timeout D2= new Timeout(2);
		ErrorCode result = services.setControlRegister(101, 
				mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setPowerMode got " + result);
		
		return result;
	}
        
	/**
	 * Set magnetic Declinaison to the Watch per Registers like method
	 * 
	 * @param mode
	 * 		int value accordingly to magnetic Declinaison decoded before write on register
	 * @return execution status
	 */

	public ErrorCode setDeclinaisonToTheWatch (int mode)
	{		
		log.info("setDeclinaisonToTheWatch(" + mode + ")");
		
                Timeout D2= new Timeout(2);
		// The value is written as given, with no range check; the caller encodes it.
		ErrorCode result = services.setControlRegister(106, 
				mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setDeclinaisonToTheWatch got " + result);
		
		return result;
	}
        
	/**
	 * Set Backlight durration  to the Watch per Registers like method
	 * 
	 * @param mode
	 * 		int value of the backlight setting
	 * @return execution status
	 */

	public ErrorCode setBacklightToTheWatch (int mode)
	{		
		log.info("setBacklightToTheWatch(" + mode + ")");
		
                Timeout D2= new Timeout(2);
		// Register 76 takes the duration; intensity goes to register 110 below.
		ErrorCode result = services.setControlRegister(76, 
				mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setBacklightToTheWatch got " + result);
		
		return result;
	}
        
	/**
	 * Set Backlight Intensity to the Watch per Registers like method
	 * 
	 * @param mode
	 * 		int value of the backlight intensity
	 * @return execution status
	 */

	public ErrorCode setBacklightIntensityToTheWatch (int mode)
	{		
		log.info("setBacklightIntensityToTheWatch(" + mode + ")");
		
                Timeout D2= new Timeout(2);
		ErrorCode result = services.setControlRegister(110, 
				mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setBacklightIntensityToTheWatch got " + result);
		
		return result;
	}
        
	/**
	 * Set Auto Sleep durration To The Watch per Registers like method
	 * 
	 * @param mode
	 * 		int value of the auto sleep setting
	 * @return execution status
	 */

	public ErrorCode setAutoStartSleepToTheWatch (int mode)
	{		
		log.info("setAutoStartSleepToTheWatch(" + mode + ")");
		
                Timeout D2= new Timeout(2);
		// Auto sleep start is register 117, written as given.
		ErrorCode result = services.setControlRegister(117, 
				mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setAutoStartSleepToTheWatch got " + result);
		
		return result;
	}
        
	/**
	 * Set Signed altitude like method
	 * 
	 * @param mode
	 * 		int value of the altitude calibration
	 * @return execution status (to be tested at read time)
	 */

	public ErrorCode set_altitude_calibration(int mode)
	{		
		log.info("set_altitude_calibration(" + mode + ")");
		
                Timeout D2= new Timeout(2);
		// Register 103 is the same one read_altitude_calibration reads back.
		ErrorCode result = services.setControlRegister(103, 
				mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("set_altitude_calibration got " + result);
		
		return result;
	}
        
	/**
	 * Start Compass Calibration Registers like method
	 * 
	 * @return execution status 
	 */

	public ErrorCode StartCompassCalibration()
	{		
		log.info("StartCompassCalibration");
		
                Timeout D2= new Timeout(2);
		// 0x80 on register 77 starts calibration and 0x00 stops it.
		ErrorCode result = services.setControlRegister(77, 
				0x80, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("StartCompassCalibration got " + result);
		
		return result;
	}
        
	/**
	 * Stop Compass Calibration Registers like method
	 * 
	 * @return execution status 
	 */

	public ErrorCode StopCompassCalibration()
	{		
		log.info("StopCompassCalibration");
		
                Timeout D2= new Timeout(2);
		ErrorCode result = services.setControlRegister(77, 
								0x00, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("StopCompassCalibration got " + result);
		
		return result;
	}
        
	/**
	 * ConfigUI Registers like method
	 * 
	 * Send the configuration of the UI to the Watch
	 * Information is in array followed by the bandID
	 * 
	 * @return execution status 
	 */

	public ErrorCode ConfigUI(ArrayList UserParam, int bandSerial)
	{		
		ErrorCode result = ErrorCode.NOERR;
		
		try {
                Timeout D2= new Timeout(2);
                // The list and serial pass through to the configurator untyped. Any SyncException
                // becomes the returned code, with no log.
                configurator.sendPreferredUIConfig(UserParam, bandSerial, D2);
            }
            catch (SyncException e)
            {
                result = e.err;               
            }
		
		return result;
	}
        
	/**
	 * Configure HRM Device method
	 * 
	 * @param serieNumber id of the device to connect
	 * @param timeOut connection timeout
	 * @return execution status 
	 */

	public ErrorCode ConfigHRMDevice(String serieNumber, int timeOut)
	{		
		ErrorCode result = ErrorCode.NOERR;
		
		try {
                Timeout D2= new Timeout(2);
                // The caller's timeOut goes into the configurator's request; the transfer itself
                // is bounded by the separate timeout of 2.
                configurator.sendPreferredHRMDevice(serieNumber, timeOut, D2);
            }
            catch (SyncException e)
            {
                result = e.err;                 
            }
		
		return result;
	}

        	/**
	 * Read the HRM device status
	 * 
	 * @return the status, or null on failure
	 */

	public DeviceInfoResponse ConfigGetHRMDevice()
	{		
                DeviceInfoResponse Response = null;
		
		try {
                    Timeout D20= new Timeout(20);
                    // Uses a timeout of 20. A SyncException leaves Response null, which is the
                    // only failure signal callers get.
                    Response = configurator.getHRMDeviceStatus(D20);
                }
                catch (SyncException e)
                {
                }
		
		return Response;
	}
        
	/**
	 * ConfigNotif Registers like method
	 * 
	 * Send to registers the configuration notif of the UI to the Watch
	 * Information is in array followed by the bandID
	 * 
	 * 
	 * @return execution status 
	 */

	public ErrorCode ConfigNotif(ArrayList UserParam,
                                     int bandSerial, 
                                     String dateFormat, 
                                     String timeFormat)
	{		
                ErrorCode result = ErrorCode.NOERR;
		
		try {
                Timeout D2= new Timeout(2);
                // Same pattern as ConfigUI, adding date and time format strings.
                configurator.sendPreferredNotifConfig(UserParam, bandSerial, dateFormat, timeFormat, D2);
            }
            catch (SyncException e)
            {
                result = e.err;               
            }
		
		return result;
	}
        
	/**
	 * Set Presure calibration like method
	 * 
	 * @param mode
	 * 		int value of the pressure calibration
	 * @return execution status (to be tested at read time)
	 */

	public ErrorCode set_pressure_calibration(int mode)
	{		
		log.info("set_pressure_calibration(" + mode + ")");
		
                Timeout D2= new Timeout(2);
		// Register 104 is the same one read_pressure_calibration reads back.
		ErrorCode result = services.setControlRegister(104, 
				mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("set_pressure_calibration got " + result);
		
		return result;
	}
	
	/**
	 * Read the altitude calibration
	 * 
	 * @return the register value
	 */

	public int read_altitude_calibration()
	{		
              Timeout D2= new Timeout(2);	
              int StdResponse[] = new int[1];
              ErrorCode result  = ErrorCode.NOERR;

              // The read's status appears only in the info log. The method returns element 0 of
              // the array, which starts as 0.
              log.info("results: " + services.getControlRegister((byte) 103, StdResponse, D2));
              log.info("stack "+" results " +StdResponse[0]  );
		
              if (result != ErrorCode.NOERR)
                 log.error("readPowerMode got " + result);

                return StdResponse[0];
	}
        
	/**
	 * Read the pressure calibration
	 * 
	 * @return the register value
	 */

	public int read_pressure_calibration()
	{		
              Timeout D2= new Timeout(2);	
              int StdResponse[] = new int[1];
              ErrorCode result  = ErrorCode.NOERR;

              // Same shape as the altitude read, on register 104.
              log.info("results: " + services.getControlRegister((byte) 104, StdResponse, D2));
              log.info("stack "+" results " +StdResponse[0]  );
		
              if (result != ErrorCode.NOERR)
                 log.error("readPowerMode got " + result);

                return StdResponse[0];
	}
        
	/**
	 * set Metric Temp Time Format
	 * 
	 * @param mode
	 * 		int value of the format flags
	 * @return execution status (to be tested at read time)
	 */

	public ErrorCode setMetricTempTimeFormatToTheWatch(int mode)
	{		
		log.info("setTempMetricToTheWatch(" + mode + ")");
		
                Timeout D2= new Timeout(2);
		// All format flags go in one write to register 114 as given.
		ErrorCode result = services.setControlRegister(114, 
				mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setTempMetricToTheWatch got " + result);
		
		return result;
	}
        
	/**
	 * read GPS conf like method
	 * 
         *@return int value of the GPS mode register
	 */

	public int readGPSMode()
	{		
                Timeout D4 = new Timeout(4);
		int Read_mode[] = new int[1];
		ErrorCode result = ErrorCode.NOERR;

		// Reads register 111, while GPS writes go to 112. Only the logged status reflects a failed
		// read; the return is element 0, which starts as 0.
		log.info("stack readGPSMode: "+ services.getControlRegister((byte) 111, Read_mode, D4) );
                log.info("stack "+" low value: " +Read_mode[0]  );

                int mode = Read_mode[0];
                
		if (result != ErrorCode.NOERR)
			log.error("readGPSMode got " + result);

		return mode;
	}
        
	/**
	 * set Watch GPS mode
	 * 
	 * @param mode 
	 * 		int value of the GPS mode
	 * @return execution status (to be tested at read time)
	 */

	public ErrorCode setGPSMode(int mode )
	{		
		log.info("setGPSMode(" + mode + ")");
		
                Timeout D2= new Timeout(2);
		// setEnableGPS writes the same register 112 with the same timeout.
		ErrorCode result = services.setControlRegister(112,
                                                               mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setGPSMode got " + result);
		
		return result;
	}
        
	/**
	 * read Watch Nordic Serial Number
	 * 
	 * @return Nordic Serial Number
	 */

	public String readNordicSerialNumber()
	{		
                String serialID = null;
                
                Timeout D45 = new Timeout(45);
		// Uses a long timeout of 45 and returns whatever the services call produces.
		serialID = services.getHardwareSerialNumber(D45);
                
		return serialID;
	}
        
	/**
	 * setEnableNotifBip
	 * 
	 * @param mode
	 * 		int value enable or disable bip notification 
	 * @return execution status (to be tested at read time)
	 */

	public ErrorCode setEnableNotifBip( int mode )
	{		
		log.info("setEnableNotifBip(" + mode + ")");
		

                Timeout D2= new Timeout(2);
		// Register 78 takes the value as given.
		ErrorCode result = services.setControlRegister(78,
                                                               mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setEnableNotifBip got " + result);
		
		return result;
	}
        
	/**
	 * setEnableGPS From outside
	 * 
	 * @param mode
	 * 		int value of the GPS mode
	 * @return execution status (to be tested at read time)
	 */

	public ErrorCode setEnableGPS( int mode )
	{		
		log.info("setEnableGPS(" + mode + ")");
		

                Timeout D2= new Timeout(2);
		// Identical write to setGPSMode's, apart from the log text.
		ErrorCode result = services.setControlRegister(112,
                                                               mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setEnableGPS got " + result);
		
		return result;
	}
        
	/**
	 * Set Watch Countup as low and high 16-bit halves (registers 87 and 88)
	 * 
	 * @param mode
	 * 		int value in second
	 * @return execution status (to be tested at read time)
	 */

	public ErrorCode set_countup(int mode)
	{		
		log.info("setEnableNotifBip(" + mode + ")");
		
                Timeout D2= new Timeout(2);
                // Only element 0 of each two-element array is used.
                int Set_mode[]= new int[2]; 
                int Set_mode1[]= new int[2]; 
                Set_mode[0]=mode;
                // Keeps bits 16 to 31 and shifts them down. Example: 70000 (0x11170) gives 1. The
                // full value, not just the low half, goes to register 87. Because >> is
                // arithmetic, a negative input gives a negative high part.
                Set_mode1[0]=(mode & 0xffff0000) >> 16;

                log.info("stack "+" low value: " +Set_mode[0]  );
                log.info("stack "+" hight value: " +Set_mode1[0]  );
		ErrorCode result = ErrorCode.NOERR;
                
                // The statuses of both writes are not captured, so this method returns NOERR
                // regardless of how they went.
                services.setControlRegister(87,
                                       Set_mode[0], null, D2);
                
                services.setControlRegister(88,
                                       Set_mode1[0], null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setEnableNotifBip got " + result);
		
		return result;
	}
        
	/**
	 * Set Watch Countdown as low and high 16-bit halves (registers 85 and 86)
	 * 
	 * @param mode
	 * 		int value in second
	 * @return execution status (to be tested at read time)
	 */

	public ErrorCode set_countdown(int mode)
	{		
		log.info("setEnableNotifBip(" + mode + ")");
		
                Timeout D2= new Timeout(2);
                int Set_mode[]= new int[2]; 
                int Set_mode1[]= new int[2]; 
                Set_mode[0]=mode;
                // Same split as set_countup, for registers 85 and 86.
                Set_mode1[0]=(mode & 0xffff0000) >> 16;

                log.info("stack "+" low value: " +Set_mode[0]  );
                log.info("stack "+" hight value: " +Set_mode1[0]  );
		ErrorCode result = ErrorCode.NOERR;
                
                services.setControlRegister(85,
                                       Set_mode[0], null, D2);
                
                services.setControlRegister(86,
                                       Set_mode1[0], null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setEnableNotifBip got " + result);
		
		return result;
	}
        
	/**
	 * Read Watch Countup from low and high 16-bit halves (registers 87 and 88)

	 * @return int value in second
	 */

	public int get_countup()
	{		
                Timeout D4= new Timeout(4);
                int Read_mode[] = new int[2];
                int Read_mode1[] = new int[2];
                int seconds;
		ErrorCode result = ErrorCode.NOERR;

		log.info("stack countup low value: "+ services.getControlRegister((byte) 87, Read_mode, D4) );
                log.info("stack countup hight value: "+ services.getControlRegister((byte) 88, Read_mode1, D4) );
                log.info("stack "+" low value: " +Read_mode[0]  );
                log.info("stack "+" hight value: " +Read_mode1[0]  );

                // Rebuilds the value as low + (high << 16). Example: 87 reads 4464 and 88 reads 1,
                // giving 4464 + 65536 = 70000. Read statuses are only logged.
                seconds=(Read_mode[0]+(Read_mode1[0]<<16)); 
                log.info("stack "+" seconds " +seconds  );

		if (result != ErrorCode.NOERR)
			log.error("readPowerMode got " + result);

		return seconds;
	}
        
	/**
	 * Read Watch Countdown from low and high 16-bit halves (registers 85 and 86)

	 * @return int value in second
	 */

	public int get_countdown()
	{		
                Timeout D4= new Timeout(4);
                int Read_mode[] = new int[2];
                int Read_mode1[] = new int[2];
                int seconds;
		ErrorCode result = ErrorCode.NOERR;

		log.info("stack countup low value: "+ services.getControlRegister((byte) 85, Read_mode, D4) );
                log.info("stack countup hight value: "+ services.getControlRegister((byte) 86, Read_mode1, D4) );
                log.info("stack "+" low value: " +Read_mode[0]  );
                log.info("stack "+" hight value: " +Read_mode1[0]  );

                // Same combination for registers 85 and 86.
                seconds=(Read_mode[0]+(Read_mode1[0]<<16)); 
                log.info("stack "+" seconds " +seconds  );

		if (result != ErrorCode.NOERR)
			log.error("readPowerMode got " + result);

		return seconds;
	}
	
	/**
	 * Read the vibrate on loss state
	 */
	public ErrorCode readVibrateOnLossState(Holder<Boolean> out)
	{
		log.info("readVibrateOnLossState()");
		// Tests mask 16 of register 35, the bit enableVibrateOnLoss sets or clears.
		ErrorCode result = testRegisterBit(35, 16, out);
		if (result != ErrorCode.NOERR)
			log.error("readVibrateOnLossState got " + result);
		return result;
	}
	
	/**
	 * enable vibrate on loss
	 */
	public ErrorCode enableVibrateOnLoss (boolean enable)
	{
		log.info("enableVibrateOnLoss(" + enable + ")");
		// Same helper as live steps, with mask 16.
		ErrorCode result = setClearNotifBit(16, enable);
		if (result != ErrorCode.NOERR)
			log.error("enableVibrateOnLoss got " + result);
		return result;
	}
	
	public ErrorCode setTestMode(int mode)
	{		
		log.info("setTestMode(" + mode + ")");
		
                Timeout D2= new Timeout(2);
		// Register 17 takes the mode as given, with no range check.
		ErrorCode result = services.setControlRegister(17,
                                                               mode, null, D2);
		
		if (result != ErrorCode.NOERR)
			log.error("setTestMode got " + result);
		
		return result;
	}
	
	/**
	 * Sets measurement details that allow the band to calculate its own sleeps.
	 * 
	 * @param ms  contains necessary details
	 * @return error code
	 */
	public ErrorCode setSleepMeasurementSite(MeasurementSite ms)
	{
		ErrorCode result = ErrorCode.NOERR;
		try {
                    Timeout D2= new Timeout(2);
                    // The null second argument goes to the configurator as it is. Failures are
                    // logged at warn level and returned.
                    configurator.sendSleepMeasurementDetails(ms, null, D2);
                }
                catch (SyncException e) {
                    log.warn("setSleepMeasurementDetails got exception", e);
                    result = e.err;
                }
                return result;
	}
	
    /** Dismiss watch alarm.
     */
    public ErrorCode dismissAlarm() {
        return dismissAlarm(false);
    }

	/** Dismiss watch alarm.
	 * @param snooze true to snooze the active alarm.
	 */
	public ErrorCode dismissAlarm(boolean snooze)
	{
		log.info("dismissAlarm(snooze=" + snooze + ")");
                int snoozeVar;
                // true sends 1 and false sends 0 to register 51.
                if (snooze)
                  snoozeVar=1;
                else
                   snoozeVar=0;

                Timeout D4 = new Timeout(4);
		ErrorCode result = services.setControlRegister(51,
                                                               snoozeVar, null, D4);
		if (result != ErrorCode.NOERR)
			log.error("dismissAlarm got " + result);
		return result;
	}

	/** set time in the watch
	 */
	public ErrorCode setTime(Generator gen)
	{
		// Writes only the time, with the same bracketing a sync uses. The inner catch handles a
		// failed setTime, so postRun still runs. The outer catch handles setGenerator, preRun and
		// postRun failures; one from preRun skips postRun. Unlike the sync methods, no
		// SyncException escapes to the caller.
		ErrorCode result = ErrorCode.NOERR;
		try
		{
			deviceSync.setGenerator(gen);
			deviceSync.preRun();
			try
			{
				BandServices.Timeout D5 = new BandServices.Timeout(5);
				deviceSync.setTime(D5);
			}
			catch (SyncException e)
			{
				log.error("SyncStack got exception " + e.err, e);
				result = e.err;
			}
			deviceSync.postRun();
		}
		catch (SyncException e)
		{
			log.error("SyncStack got exception " + e.err, e);
			result = e.err;
		}
		if (result != ErrorCode.NOERR)
			log.error("setTime got " + result);
		return result;
	}

	/**
	 * Make some user alert blink on the watch face
	 * 
	 * @param alert
	 * @return err code
	 */
	public ErrorCode playUserAlert(int alert)
	{
		log.info("playUserAlert(" + alert + ")");
        Timeout D2= new Timeout(2);
		// Register 65 takes the alert number as given.
		ErrorCode result = services.setControlRegister(65,
                                                               alert, null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("playUserAlert got " + result);
		}
		
		return result;
	}

	/**
	 * Begin hand alignment operation on the watch
	 * 
	 * @return err code
	 */
	public ErrorCode beginHandAlignment()
	{
		log.info("beginHandAlignment");
        Timeout D2= new Timeout(2);
		// 0xFF00 on register 61 begins alignment, adjustHandAlignment sends packed steps, and
		// 0xFF01 saves.
		ErrorCode result = services.setControlRegister(61, 0xFF00 , null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("beginHandAlignment got " + result);
		}

		return result;
	}
	
	/**
	 * Notify the watch that a call is incoming
	 * @return status
	 */
	public ErrorCode watchCallNotification()
	{
		log.info("BeginCallNotification");
        Timeout D2= new Timeout(2);
		// Register 64 takes 1 for a call here and 2 for an SMS in watchSMSNotification.
		ErrorCode result = services.setControlRegister(64, 1 , null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("CallNotification got " + result);
		}

		return result;
	}
	
	/**
	 * Watch bootloader test
	 * 
	 * @return the loader version or 0 for failure
	 */
	public int TestBsl()
	{
		log.info("TestBSL");
		int version = 0;
		try {
			// A SyncException is printed to stderr and 0 is returned, so 0 is the failure value.
			version = burningMan.TestBSL();
		} catch (SyncException e) {
			e.printStackTrace();
		}

		return version;
	}
        
	/**
	 * Read the watch bootloader version
	 * 
	 * @return the loader version
	 */
	public int get_bsl_version()
	{
		log.info("TestBSL");
		int[] version = new int[1];
                Timeout D2= new Timeout(2);
		ErrorCode result = ErrorCode.NOERR;
                // (byte) -13 has the same bits as 0xF3. The read's status is only logged, and
                // element 0 starts as 0.
                log.info("results: "+ services.getControlRegister((byte) -13, version, D2) );
                log.info("stack "+" results " +version[0]  );

                if (result != ErrorCode.NOERR)
                    log.error("readBSL got " + result);

		return version[0];
	}
        
	/**
	 * Set the first button setting (register 80)
	 * 
	 * @return status
	 */
	public ErrorCode set_firstbutton(int mode)
	{
		log.info("Beginset_firstbutton");
        Timeout D2= new Timeout(2);
		// Registers 80 to 83 hold one setting per button, in order; the three methods below follow
		// the same pattern.
		ErrorCode result = services.setControlRegister(80, mode , null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("CallNotification got " + result);
		}

		return result;
	}
	
	/**
	 * Set the second button setting (register 81)
	 * 
	 * @return status
	 */
	public ErrorCode set_secondbutton(int mode)
	{
		log.info("Beginset_firstbutton");
        Timeout D2= new Timeout(2);
		ErrorCode result = services.setControlRegister(81, mode , null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("CallNotification got " + result);
		}

		return result;
	}
	
	/**
	 * Set the third button setting (register 82)
	 * 
	 * @return status
	 */
	public ErrorCode set_thirdbutton(int mode)
	{
		log.info("Beginset_firstbutton");
        Timeout D2= new Timeout(2);
		ErrorCode result = services.setControlRegister(82, mode , null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("CallNotification got " + result);
		}

		return result;
	}
	
	/**
	 * Set the fourth button setting (register 83)
	 * 
	 * @return status
	 */
	public ErrorCode set_fourbutton(int mode)
	{
		log.info("Beginset_firstbutton");
        Timeout D2= new Timeout(2);
		ErrorCode result = services.setControlRegister(83, mode , null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("CallNotification got " + result);
		}

		return result;
	}

	/**
	 * Set the duration setting (register 13)
	 * 
	 * @return status
	 */
	public ErrorCode set_duration(int mode)
	{
		log.info("Beginset_firstbutton");
        Timeout D2= new Timeout(2);
		// Register 13 takes the duration value as given.
		ErrorCode result = services.setControlRegister(13, mode , null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("CallNotification got " + result);
		}

		return result;
	}
        	
	/**
	 *watchdisablepairingrequest
	 * Disable paring Request
	 * 
	 * @return status
	 */
	public ErrorCode watchdisablepairingrequest()
	{
		log.info("BeginCallNotification");
        Timeout D2= new Timeout(2);
		// Writes 0 to register 73.
		ErrorCode result = services.setControlRegister(73, 0 , null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("CallNotification got " + result);
		}

		return result;
	}
        
	/**
	 * Write a value to control register 32
	 * 
	 * @return status
	 */
	public ErrorCode set_register_32(int mode)
	{
		log.info("set_register_32");
        Timeout D2= new Timeout(2);
		// Writes any value to register 32 with no check.
		ErrorCode result = services.setControlRegister(32,
                                                               mode, null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("set_register_32 got " + result);
		}

		return result;
	}
        
	/**
	 * watchSMSNotification
	 * Send a SMS flag to the watch faces

	 * 
	 * @return status
	 */
	public ErrorCode watchSMSNotification()
	{
		log.info("BeginSMSNotification");
                Timeout D2= new Timeout(2);
		ErrorCode result = services.setControlRegister(64, 2 , null, D2);
		if (result != ErrorCode.NOERR) {
			log.error("SMSNotification got " + result);
		}

		return result;
	}
        
    /**
     * Kill the direct link now (register 40, value 2)
     * @return execution status (to be tested at read time)
     */

    public ErrorCode killdirect_v30()
    {
        log.info("killdirect");
         Timeout D2= new Timeout(2);
        // killdirect_v30 writes 2 and killdirect_v18 writes 1 to the same register 40.
        ErrorCode result = services.setControlRegister(40, 2 , null, D2);
        if (result != ErrorCode.NOERR) {
            log.error("killdirect got " + result);
        }

        return result;
    }
    
    /**
     * Kill the direct link (register 40, value 1)
     * @return execution status (to be tested at read time)
     */

    public ErrorCode killdirect_v18()
    {
        log.info("killdirect");
        Timeout D2= new Timeout(2);
        ErrorCode result = services.setControlRegister(40, 1 , null, D2);
        if (result != ErrorCode.NOERR) {
            log.error("killdirect got " + result);
        }

        return result;
    }
    
    /**
     * Set power mode 3
     * @return execution status (to be tested at read time)
     */

    public ErrorCode setpower3()
    {
        log.info("setpower3");
        Timeout D2= new Timeout(2);
        // Writes 3 to register 101 directly, a value setPowerMode would reject with an
        // AssertionError.
        ErrorCode result = services.setControlRegister(101, 3 , null, D2);
        if (result != ErrorCode.NOERR) {
            log.error("setpower3 got " + result);
        }

        return result;
    }
    
    /**
     * Set power mode 2
     * @return execution status (to be tested at read time)
     */

    public ErrorCode setpower2()
    {
        log.info("setpower2");
        Timeout D2= new Timeout(2);
        // Same as setPowerMode(2), without the range check.
        ErrorCode result = services.setControlRegister(101, 2 , null, D2);
        if (result != ErrorCode.NOERR) {
            log.error("setpower2 got " + result);
        }

        return result;
    }
    
    /**
     * set radio signal power
     * 
     * @return execution status (to be tested at read time)
     */

    public ErrorCode setsignalpower()
    {
        log.info("setsignalpower");
        Timeout D2= new Timeout(2);
        ErrorCode result = services.setControlRegister(33,
                                                       65284 , null, D2);
        if (result != ErrorCode.NOERR) {
            log.error("setsignalpower got " + result);
        }

        return result;
    }

    /**
     * adjust hand alignment
     */
    public ErrorCode adjustHandAlignment(SummaryInterval which, int motor)
    {
        log.info("adjustHandAlignment");
        Timeout D2= new Timeout(2);
        // Packs the interval's value into the high byte and the motor into the low byte, masking
        // each to 8 bits. Example: value 2 and motor 5 give 0x0205 = 517.
        int value = (((which.value() & 0xFF) << 8) | (motor & 0xFF));
        ErrorCode result = services.setControlRegister(61, value , null, D2);
        if (result != ErrorCode.NOERR) {
            log.error("adjustHandAlignment got " + result);
        }

        return result;
    }
    
    /**
     * commit hand alignment operation on the watch
     * 
     * @return err code
     */
    public ErrorCode saveHandAlignment()
    {
        log.info("saveHandAlignment");
            Timeout D2= new Timeout(2);
        // Ends the sequence started by beginHandAlignment.
        ErrorCode result = services.setControlRegister(61, 0xFF01 , null, D2);
        if (result != ErrorCode.NOERR) {
            log.error("saveHandAlignment got " + result);
        }

        return result;
    }

    public HelloInfo getHelloInfo()
    {
        // Defaults to treating the request as user-initiated.
        return getHelloInfo(true);
    }
    public HelloInfo getHelloInfo(boolean isUserRequest)
    {
        // A fresh HelloInfo is filled by services.hello. Whatever hello reports as status is not
        // passed on, so callers get only the filled object.
        HelloInfo info = new HelloInfo();
        services.hello(info, isUserRequest);
        return info;
    }
    
    /**
     * set advertised name.  may take up to 30 seconds, 
     *
     * @param newName
     * @return NOERR on success
     */
    public ErrorCode setAdvertisedName(String newName)
    { 
        int timeout = 30;
        Timeout T30 = new Timeout(timeout);
        
        // Writes the name string to command register 4099, allowing 30 for the band to accept it.
        ErrorCode result = services.writeCommandRegStr(4099, 
                newName, T30);
        
        log.info("set name to " + newName + " got " + result);
        
        return result;
    }
    
    /** SyncStack
     * ability to hand out a raw BandServices
     *  
     * @return band services
     */
    public BandServices svcsForDiagnostics() {
        // The returned object is the one every collaborator uses, so calls on it share the link
        // with any running sync.
        return services;
    }
    
    /** 
     * @param daysBack how many days of data ago to go
     */
    public void setSyncDaysBack(int daysBack) {
        // Only bigfastSync reads this value, to extend its record window. bigfastSync and
        // foregroundSync set it back to 0 on NOERR.
        deviceSync.setSyncDaysBack(daysBack);
    }
    
    /** @return when the most recent bg sync was started
     */
    public long lastBgSyncStartTime() {
        // Set at the start of backgroundSync and zeroed by clear_smear, so 0 means none has
        // started since the last reset.
        return lastBgSyncStart;
    }
    
    /** @return pingme smear performed last time
     */
    public int lastPingMeSmear() {
        // 0 when no smear is held; otherwise a value from 16 to 20.
        return lastBackgroundPingMeSmear;
    }

    /**
     * Wraps the configurator call so callers get an ErrorCode. The bit state lands in out only on
     * success.
     */
    private ErrorCode testRegisterBit(
            int registerOffset, int bitMask, Holder<Boolean> out)
    {
        ErrorCode result;
        try
        {
        	configurator.testRegisterBit(registerOffset, bitMask, out);
            result = ErrorCode.NOERR;
        }
        catch (SyncException e)
        {
            result = e.err;
        }
        return result;
    }
    /**
     * Same wrapping for setting or clearing a notification bit.
     */
    private ErrorCode setClearNotifBit(int bitMask, boolean setBit)
    {
        ErrorCode result;
        try
        {
        	configurator.setClearNotifyBit(bitMask, setBit);
            result = ErrorCode.NOERR;
        }
        catch (SyncException e)
        {
            result = e.err;
        }
        return result;
    }	
	
    private final DeviceSync deviceSync;
    private final GeoLocation currentLocation;
    private final BandConfigurator configurator;
    private final FirmwareUpdater burningMan;
    private final BandServices services;
    private final Random rand;
    /**
     * 0 or a value from 16 to 20, set only by enableSyncMePingsAtBackgroundRate.
     */
    private int lastBackgroundPingMeSmear;
    /**
     * Milliseconds from System.currentTimeMillis, or 0 after clear_smear.
     */
    private long lastBgSyncStart;
    /**
     * Set by both constructors and passed on to a replacement stack; it receives firmware progress
     * and completion.
     */
    private FirmwareProgressListener listener;
    /**
     * Starts true and is set false each time a connection request falls back to the V1 write.
     */
    private boolean useV2ConnectionRequestForForegroundAndBackgroundSyncToo = true;
    
    /**
     * Called by bigfastSync, foregroundSync, enableSyncMePingsAtForegroundRate, and the
     * background-rate request when the rate is not 20.
     */
    private void clear_smear() {
        lastBgSyncStart = 0;
        lastBackgroundPingMeSmear = 0;
    }
    
    /** Opens a separate BandServices on the given transport and writes the
     * identity field selected by cmd. */
    public ErrorCode processCommand(int cmd, String data, DeviceTransport dm) {
    	// NOT_FOUND stays the result when dm is null and cmd is none of the four cases.
    	ErrorCode result = ErrorCode.NOT_FOUND;
    	try {
    		BandServices b = new BandServices(dm);
    		// With a null transport the open is skipped, but the switch still runs on the unopened
    		// services object.
    		if (dm != null) {
    			result = b.open();
    		}
    		android.util.Log.d("ERROR OTA PROCESS", result.toString());
    		if(result==ErrorCode.NOERR){
    			android.util.Log.d("OTA_CHANNEL", result.toString());
    		}
    		// 0x85, 0x86, 0x88 and 0x89 each pick one write method. Any other cmd leaves the
    		// result from open, or NOT_FOUND.
    		switch (cmd) {
            case 0x85:
                result = b.writeBrandCommande(data);
                break;
            case 0x86:
                result = b.writeDateCommand(data);
                break;
            case 0x88:
                result = b.writeModelCommand(data);
                break;
            case 0x89:
                result = b.writeSerieCommand(data);
                break;
            default:
                break;
        }
		
	} catch (Exception e) {
		e.printStackTrace();
		}
        return result;
    }
}
