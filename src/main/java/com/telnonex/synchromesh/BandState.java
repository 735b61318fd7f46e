package com.telnonex.synchromesh;

import com.telnonex.band.DataFormat.ActivityType;
import com.telnonex.message.BandConfig;

/**
 * State information about a band, backed by a band configuration.
 */
public class BandState {

	/** The band configuration this state reads and writes. */
	private BandConfig config;
	/**
	 * Starts true and is re-armed by update(). oneShot() returns it once and then clears it, so
	 * only the first caller after each update sees true.
	 */
	private boolean oneShot = true;

	/**
	 * Constructor.
	 */
	public BandState() {
		this.config = new BandConfig();
	}

	/**
	 * Constructor.
	 */
	public BandState(BandConfig config) {
		this.config = new BandConfig(config);
	}

	/**
	 * Assigning a state to itself changes nothing. Returns this so calls can be chained.
	 */
	public BandState assignFrom(BandState bs) {
		if (bs != this) {
			this.config=new BandConfig(bs.config);
			this.oneShot=bs.oneShot;
		}
		return this;
	}

	/**
	 * Replaces the band configuration with the given one and re-arms the
	 * one-shot flag.
	 * 
	 * @param bc
	 *            The new configuration; ignored if null.
	 * @return This object.
	 */
	public BandState update(BandConfig bc) {
		if (null != bc) {
			// bc is kept itself rather than copied, so later changes the caller makes to it show
			// up here.
			this.config = bc;
			this.oneShot = true;
		}

		return this;
	}

	public boolean oneShot() {
		boolean ret = this.oneShot;
		this.oneShot = false;
		return ret;
	}

	// flag bit 8: band is in the bootstrap loader
	public boolean inBSL() {
		return (this.config.flags & 8) != 0;
	}

	public boolean notInBSL() {
		return (this.config.flags & 8) == 0;
	}

	// flag bit 1: band time has been set
	boolean timeSet() {
		return (this.config.flags & 1) != 0;
	}

	public boolean timeNotSet() {
		return !this.timeSet();
	}

	public void timeHasBeenSet() {
		this.config.flags |= 1;
	}

	public int powerMode() {
		return this.config.powerMode;
	}

	public void setPowerMode(int powerMode) {
		this.config.powerMode = powerMode;
	}

	public long lastRecId() {
		return this.config.lastRecId & 0xFFFFffff;
	}

	/**
	 * Is the band in live step tracking mode
	 * 
	 * @return true if the band is currently in live step tracking
	 */
	public boolean liveStepMode() {
		return (this.config.flags & 2) != 0;
	}

	/**
	 * The hardware id of the band.
	 * 
	 * @return The hardware id.
	 */
	public int hwPlatformId() {
		return this.config.hardwarePlatformId;
	}

	/**
	 * Configure the band to track steps live
	 * 
	 */
	public void setLiveStepMode() {
		this.config.flags |= 2;
	}

	/**
	 * Configure the band to not track steps live
	 * 
	 */
	public void clearLiveStepMode() {
		this.config.flags &= ~2;
	}

	/**
	 * External access to vibrating the band on connection loss
	 * 
	 * @return Whether the band will vibrate on connection loss
	 */
	public boolean vibrateOnLoss() {
		return (this.config.flags & 4) != 0;
	}
	
	/**
	 * Configure the band to vibrate on connection loss
	 */
	public void setVibrateOnLoss() {
		this.config.flags |= 4;
	}

	/**
	 * Configure the band to not vibrate on connection loss
	 */
	public void clearVibrateOnLoss() {
		this.config.flags &= ~4;
	}
	
	/**
	 * The type of record the band is currently recording
	 * (mode 1 sleep, 2 timed step, 3 power nap).
	 * 
	 * @return ActivityType
	 */
	public ActivityType recordingType() {
		// Mode 0 and any value other than 1 to 3 map to NONE. setRecordingType writes 0 for NONE
		// or any other type.
		final int mode = config.recordingMode;
		return (1 == mode)
				? ActivityType.SLEEP
				: (2 == mode)
						? ActivityType.TIMED_STEP
						: (3 == mode)
								? ActivityType.POWER_NAP
								: ActivityType.NONE;
	}
	
	/**
	 * Set the type of record the band is recording
	 * 
	 * @param at the activity type to record
	 */
	public void setRecordingType(ActivityType at) {
		if (at == ActivityType.SLEEP) {
			this.config.recordingMode = 1;
		} else if (at == ActivityType.TIMED_STEP) {
			this.config.recordingMode = 2;
		} else if (at == ActivityType.POWER_NAP) {
			this.config.recordingMode = 3;
		} else {
			this.config.recordingMode = 0;
		}
	}

	/**
	 * Returns an empty description.
	 * 
	 * @see Object#toString()
	 */
	@Override
	public String toString() {

		final StringBuilder b = new StringBuilder();

		return b.toString();
	}

}
