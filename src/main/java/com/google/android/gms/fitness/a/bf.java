/*
 * Process-wide registry mapping listener keys to n registrations, reached through zzt. zza returns
 * the existing n for a key or creates one, and zzb removes and releases it. Both lock the map, so
 * registration and release for one key never interleave.
 */
package com.google.android.gms.fitness.a;

import android.os.Looper;

import com.google.android.gms.fitness.ble.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;

import java.util.HashMap;
import java.util.Map;

public final class bf
{
  private static final bf zzgg = new bf();
  private final Map<ListenerHolder.ListenerKey<a_2>, n> zzgh = new HashMap<>();
  
  private bf() {}
  
  public static bf zzt()
  {
    return zzgg;
  }
  
  /**
   * Wraps the listener so it is called on the given looper, tagged with a_2's simple name.
   */
  private static ListenerHolder<a_2> zzc(a_2 listener, Looper looper)
  {
    return ListenerHolders.createListenerHolder(listener, looper, a_2.class.getSimpleName());
  }
  
  public final n zza(a_2 listener, Looper looper)
  {
    return zza(zzc(listener, looper));
  }
  
  public final n zza(ListenerHolder<a_2> holder)
  {
    synchronized (this.zzgh)
    {
      // Repeated calls with an equal key return the same n, so only zzb drops it.
      n registration = this.zzgh.get(holder.getListenerKey());
      if (registration == null)
      {
        registration = new n(holder);
        this.zzgh.put(holder.getListenerKey(), registration);
      }
      return registration;
    }
  }
  
  public final n zzb(a_2 listener, Looper looper)
  {
    return zzb(zzc(listener, looper));
  }
  
  public final n zzb(ListenerHolder<a_2> holder)
  {
    synchronized (this.zzgh)
    {
      // Returns null when no registration exists for the key. The entry is removed from the map
      // on release.
      n registration = this.zzgh.remove(holder.getListenerKey());
      if (registration != null) {
        registration.release();
      }
      return registration;
    }
  }
}
