/*
 * Enumerates the states the band manager can report, each paired with a fixed integer returned by
 * value().
 */
package com.telnonex.bandwireless;

/**
 * States of the WirelessBandManager
 */
public enum ManagerState {

    UNKNOWN(0),
    UNSUPPORTED(1),
    POWERED_OFF(2),
    NOT_AUTHORIZED(3),
    READY(4);
    
    private final int state;
    
    private ManagerState(int state) {
        this.state = state;
    }
    
    public int value() {
        return state;
    }
}
