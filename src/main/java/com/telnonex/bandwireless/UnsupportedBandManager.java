package com.telnonex.bandwireless;

/**
 * Band manager whose state is always UNSUPPORTED.
 */
public class UnsupportedBandManager extends WirelessBandManager {

    public UnsupportedBandManager() {
        super(false);
        // Zero bands, zero rate and timeout, and no rate control.
        capabilities = new BandCapabilities(0, 0, false, 0);
    }

    @Override
    public void shutdown() {
        // Nothing to shut down.
    }

    @Override
    public ManagerState getState() {
        return ManagerState.UNSUPPORTED;
    }
}
