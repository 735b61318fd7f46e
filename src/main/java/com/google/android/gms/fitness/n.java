package com.google.android.gms.fitness;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.fitness.internal.df;
import com.google.android.gms.fitness.internal.t;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.fitness.ble.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.internal.PendingResultUtil;
import com.google.android.gms.fitness.ble.d;
import com.google.android.gms.fitness.ble.i;
import com.google.android.gms.fitness.ble.j;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.result.DataSourcesResult;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Client for finding data sources and registering for sensor data, either through a listener
 * or a {@link PendingIntent}.
 */
public class n
    extends GoogleApi<f> {

  /**
   * One shared stateless instance. The data-source query and both PendingIntent calls go through
   * it with this client's asGoogleApiClient().
   */
  private static final SensorsApi zzx = new df();

  n(Context context, f options) {
    super(context, t.zzew, options, Settings.DEFAULT_SETTINGS);
  }

  n(Activity activity, f options) {
    super(activity, t.zzew, options, Settings.DEFAULT_SETTINGS);
  }

  /**
   * Query data sources based on a {@link d}.
   */
  public Task<List<DataSource>> findDataSources(d request) {
    // Maps the pending result to its list of data sources once it completes.
    return PendingResultUtil.toTask(zzx.findDataSources(asGoogleApiClient(), request),
        DataSourcesResult::getDataSources);
  }

  /**
   * Registers a {@link i} to receive data
   *
   * @param request A {@link j} describing the requested data.
   * @param listener A {@link i} to receive the data points from requested source.
   */
  @SuppressLint("InlinedApi")
  public Task<Void> add(j request,
      i listener) {
    // The listener key comes from the listener plus i.class.getSimpleName(). remove(i) rebuilds
    // the key the same way, so both tags must stay identical or unregistering will not find the
    // registration.
    ListenerHolder<i> listenerHolder = registerListener(listener,
        i.class.getSimpleName());
    // The unregister half takes the same holder's key, so the framework can pair it with this
    // registration and drop it later.
    return doRegisterEventListener(
        new ad(this, listenerHolder, listenerHolder, request),
        new ae(this, listenerHolder.getListenerKey(), listenerHolder));
  }

  /**
   * Registers a {@link PendingIntent} to receive data
   *
   * @param request a {@link j} describing the requested data
   * @param dataReceivedIntent A {@link PendingIntent} to deliver data to.
   */
  @SuppressLint("InlinedApi")
  public Task<Void> add(j request,
      PendingIntent dataReceivedIntent) {
    // PendingIntent registrations skip the listener framework. They are removed only through
    // remove(PendingIntent).
    return PendingResultUtil.toVoidTask(zzx.add(asGoogleApiClient(), request, dataReceivedIntent));
  }

  /**
   * Unregisters a {@link i}
   * @param listener A {@link i} to stop receiving data for.
   */
  public Task<Boolean> remove(i listener) {
    // This must use the same tag as add(j, i). A key built any other way matches nothing.
    return doUnregisterEventListener(ListenerHolders
        .createListenerKey(listener, i.class.getSimpleName()));
  }

  /**
   * Unregisters the given {@link PendingIntent dataReceivedIntent}.
   * @param dataReceivedIntent the intent to unregister
   */
  public Task<Void> remove(PendingIntent dataReceivedIntent) {
    return PendingResultUtil.toVoidTask(zzx.remove(asGoogleApiClient(), dataReceivedIntent));
  }
}
