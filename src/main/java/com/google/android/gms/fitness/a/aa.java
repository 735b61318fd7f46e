/*
 * Passes one fixed data point to a listener by calling onDataPoint on it, and does nothing if that
 * notification fails.
 */
package com.google.android.gms.fitness.a;

import com.google.android.gms.fitness.ble.ListenerHolder;
import com.google.android.gms.fitness.data.DataPoint;

final class aa implements ListenerHolder.Notifier {
  private final DataPoint zzho;

  /**
   * The z argument is not stored; only the data point is kept.
   */
  aa(z listenerHolder, DataPoint dataPoint) {
    zzho = dataPoint;
  }

  @Override
  public final void notifyListener(Object listener) {
    ((i) listener).onDataPoint(zzho);
  }

  @Override
  public final void onNotifyListenerFailed() {
    // ignored.
  }
}
