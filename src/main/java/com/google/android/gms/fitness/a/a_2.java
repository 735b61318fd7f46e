package com.google.android.gms.fitness.a;

import com.google.android.gms.fitness.data.BleDevice;

/**
 * Callback for Bluetooth scan events.
 */
public abstract class a_2 {

  /**
   * Called when a Bluetooth scan is stopped.
   */
  public abstract void onScanStopped();

  /**
   * Called when a device is found during a scan.
   * @param unclaimedDevice the device that was found
   */
  public abstract void onDeviceFound(BleDevice unclaimedDevice);
}
