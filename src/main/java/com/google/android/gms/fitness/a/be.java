/*
 * Notifier that tells an a_2 listener its scan stopped; the n argument is unused and failures are
 * ignored.
 */
package com.google.android.gms.fitness.a;

import com.google.android.gms.fitness.ble.ListenerHolder;

final class be
  implements ListenerHolder.Notifier<a_2>
{
  be(n registration) {}
  
  @Override
  public final void notifyListener(a_2 listener)
  {
    listener.onScanStopped();
  }
  
  @Override
  public final void onNotifyListenerFailed() {}
}
