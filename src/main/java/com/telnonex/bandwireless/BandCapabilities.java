/*
 * Holds a band's fixed limits, the maximum band count and whether the connection rate can be set,
 * next to a connection rate and timeout that may change after construction. The rate can be
 * replaced only once, while the timeout can be reset any number of times.
 */
package com.telnonex.bandwireless;

import com.telnonex.logging.Logger2;

/**
 * Represents the capabilities of the band
 */
public class BandCapabilities {
    private static final Logger2 log = Logger2.getLogger(BandCapabilities.class);
    private final int maxNumBands; // Maximum number of supported bands.
    private final boolean canSetRate;
    private int initialConnectRate; // Our initial desired connection rate.
    private int bandTimeout;
    private boolean rateIsNotSet = true; // used to set the initialConnectRate only ONCE.

    public BandCapabilities(int maxNumBands, int initialConnectRate, boolean canSetRate, int bandTimeout) {
        this.maxNumBands = maxNumBands;
        this.initialConnectRate = initialConnectRate;
        this.canSetRate = canSetRate;
        this.bandTimeout = bandTimeout;
    }

    /**
     * Only the first call takes effect, and the constructor's value does not count as that call.
     * Example: built with 10, a call with 20 gives 20 and a later call with 30 leaves 20.
     */
    public void setInitialConnectionRate(int initialConnectRate) {
        if (this.rateIsNotSet) {
            log.debug("Initial connection rate set to: " + initialConnectRate);
            this.rateIsNotSet = false;
            this.initialConnectRate = initialConnectRate;
        }
    }

    public void setBandTimeout(int bandTimeout) {
        this.bandTimeout = bandTimeout;
    }

    public int getMaxSupportedBands() {
        return this.maxNumBands;
    }

    public int getInitialConnectRate() {
        return this.initialConnectRate;
    }

    public boolean canSetConnectRate() {
        return this.canSetRate;
    }

    public int getBandTimeout() {
        return this.bandTimeout;
    }

}
