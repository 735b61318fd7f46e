package com.google.android.gms.fitness.a;

import android.os.Looper;

import com.google.android.gms.fitness.ble.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;

import java.util.HashMap;
import java.util.Map;

/**
 * Static cache of {@link z} instances keyed by listener key.
 */
public final class ab {
  /**
   * This is a process-wide singleton, so every caller shares one map.
   */
  private static final ab zzhp =
      new ab();
  private final Map<ListenerHolder.ListenerKey<i>, z>
      zzhq;

  private ab() {
    zzhq = new HashMap<>();
  }

  public static ab zzw() {
    return zzhp;
  }

  /**
   * Returns or creates the holder if one was not created earlier
   *
   * @param listenerRegistrationHolder the listener registration holder
   */
  public final z zzc(
      ListenerHolder<i> listenerRegistrationHolder) {
    // The lookup and insert share one lock, so concurrent callers with the same key get the same
    // z.
    synchronized (zzhq) {
      z listenerHolder =
          zzhq.get(listenerRegistrationHolder.getListenerKey());
      if (listenerHolder == null) {
        listenerHolder = new z(
            listenerRegistrationHolder);
        zzhq
            .put(listenerRegistrationHolder.getListenerKey(),
                listenerHolder);
      }
      return listenerHolder;
    }
  }

  /**
   * Returns the pre-existing holder or creates and caches one if it is not already inside the cache
   */
  public final z zza(
      i listener, Looper looper) {
    return zzc(zzc(listener, looper));
  }

  /**
   * Releases the passed holder and removes from cache
   *
   * @param listenerRegistrationHolder the holder to be released
   */
  public final z zzd(
      ListenerHolder<i> listenerRegistrationHolder) {
    // Removal and release happen under the same lock as creation. The result is null if nothing
    // was cached, and nothing is released then.
    synchronized (zzhq) {
      z listenerHolder =
          zzhq.remove(listenerRegistrationHolder.getListenerKey());
      if (listenerHolder != null) {
        listenerHolder.release();
      }
      return listenerHolder;
    }
  }

  /**
   * Removes the cached holder for the listener, if any, and releases it.
   */
  public final z zzb(
      i listener, Looper looper) {
    // A new holder is built here only to derive the key for the cached entry.
    return zzd(zzc(listener, looper));
  }

  /**
   * The tag must equal i.class.getSimpleName(), as used elsewhere, or the keys will not match.
   */
  private static ListenerHolder<i> zzc(
      i listener, Looper looper) {
    return ListenerHolders
        .createListenerHolder(listener, looper, i.class.getSimpleName());
  }
}
