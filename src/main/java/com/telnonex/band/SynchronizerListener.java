/*
 * Declares the callbacks stored through Synchronizer.setSynchronizerListener: connection hint,
 * fractional sync progress, sync and reset results, connected device info and audio interrupt
 * events.
 */
package com.telnonex.band;

/**
 * Callback interface for {@link Synchronizer} events.
 */
public interface SynchronizerListener
{
    public void maybeBandConnected();
    public void syncProgressAsFloat(double progress);
    public void syncCompleted(DataFormat.ResultCode result);
    public void syncBandResetCompleted(DataFormat.ResultCode result);
    public void syncConnectedDeviceInfo(ConnectedDeviceInfo connectedDeviceInfo);
    public void audioSessionInterrupt(int eventTypeAsInt);
}
