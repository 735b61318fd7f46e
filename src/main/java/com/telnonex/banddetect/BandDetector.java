/*
 * Contract for switching band detection on and off, asking whether a band is connected, and
 * registering a listener.
 */
package com.telnonex.banddetect;

public interface BandDetector {
    public void enable();
    public void disable();
    public boolean isBandConnected();

    public void setBandDetectorListener(BandDetectorListener listenerCallback);
}
