package com.telnonex.bandwireless;

/**
 * <p>States of the connection of the Wireless Band</p>
 */
public enum ConnectionState {

    /**
     * Status isn't known at this time. 
     */
    UNKNOWN(-1),
    /**
     * Device isn't currently connected.
     */
    UNCONNECTED(0),
    /**
     * A connection has been requested but is not yet established.
     */
    PENDING_CONNECT(1),
    /**
     * Device is connected and communication is possible.
     */
    CONNECTED(2);

    private final int state;
    
    ConnectionState(int state) {
        this.state = state;
    }
    
    /**
     * Returns the fixed code. UNKNOWN is -1, so the actual connection states count up from 0.
     */
    public int value() {
        return state;
    }

   }
