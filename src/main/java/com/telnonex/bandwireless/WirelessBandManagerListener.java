/*
 * Callback contract for a manager's owner: its state changes, the bands a scan finds, and the
 * bands a retrieval returns.
 */
package com.telnonex.bandwireless;

import java.util.ArrayList;

/**
 * Receives the state changes and scan results of a WirelessBandManager.
 */
public interface WirelessBandManagerListener {
    void wirelessManagerDidUpdateState(WirelessBandManager manager);
    /**
     * Bands seen by the running scan, strongest signal first.
     */
    void discoveredWirelessBands(ArrayList<WirelessBand> bands);
    void retrievedWirelessBands(ArrayList<WirelessBand> bands);
}
