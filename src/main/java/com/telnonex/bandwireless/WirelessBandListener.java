/*
 * Callback contract a WirelessBand uses to report connection results, disconnects and the status
 * packets it receives, split by packet id into registration challenges and everything else.
 */
package com.telnonex.bandwireless;

import com.telnonex.message.DataPacket;

/**
 * Receives the events of one WirelessBand, on the executor set with
 * WirelessBand.setUserExecutor (the central executor when none is set).
 */
public interface WirelessBandListener {
    void connected(WirelessBand wb);
    void connectingFailed(WirelessBand wb);
    /**
     * The band sent a command-register packet (id 0x1000-0x1FFF) on its status channel; the host
     * answers it by writing it back with a RegistrationMessage.
     */
    void authenticationResponse(WirelessBand wb, DataPacket authResponse);
    /**
     * error carries the flag passed to the band's disconnectBandCleanup.
     */
    void disconnected(WirelessBand wb, boolean error);
    /**
     * Any other status or steps channel notification.
     */
    void receivedFrom(WirelessBand wb, DataPacket cmdStat);
}
