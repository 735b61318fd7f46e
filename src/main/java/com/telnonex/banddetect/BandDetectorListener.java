package com.telnonex.banddetect;

/**
 * Reconnection is only ever reported as possible, while disconnection is reported as determined.
 */
public interface BandDetectorListener {

    /**
     * Detector has determined that band is disconnected.
     */
    public void bandIsDisconnected();


    /**
     * Detector determined that it *may* be possible that band reconnected.
     */
    public void bandMayBeConnected();
}
