/*
 * Carries a callback and a status callback across a Binder boundary as a safe-parcelable object.
 * The binder constructor, called by ax, turns raw binders back into typed interfaces.
 * writeToParcel flattens both back to binders under field ids 1 and 2, which must stay in step
 * with ax.
 */
package com.google.android.gms.fitness.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.internal.bt;
import com.google.android.gms.fitness.internal.bu;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class aw
  extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<aw> CREATOR = new ax();
  private final s zzik;
  private final bt zzgj;
  
  /**
   * Used when unparcelling: a null callback binder leaves the callback null, and the status binder
   * is converted through bu.zzj.
   */
  aw(IBinder callbackBinder, IBinder statusBinder)
  {
    s callback;
    if (callbackBinder == null) {
      callback = null;
    } else {
      // Use the local callback when in the same process, otherwise wrap the remote binder
      IInterface localInterface = callbackBinder.queryLocalInterface("com.google.android.gms.fitness.request.IBleScanCallback");
      if ((localInterface instanceof s)) {
        callback = (s)localInterface;
      } else {
        callback = new u(callbackBinder);
      }
    }
    this.zzik = callback;
    this.zzgj = bu.zzj(statusBinder);
  }
  
  public aw(s zzik, bt zzgj)
  {
    this.zzik = zzik;
    this.zzgj = zzgj;
  }
  
  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    // The field ids written here are the ones ax switches on, so changing one side without the
    // other breaks the round trip.
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeIBinder(parcel, 1, this.zzik.asBinder(), false);
    bt statusCallback = this.zzgj;
    IBinder statusBinder;
    // A null callback becomes a null binder, and with writeNull false no field 2 is written at
    // all, so ax keeps its null default.
    if (statusCallback == null) {
      statusBinder = null;
    } else {
      statusBinder = statusCallback.asBinder();
    }
    SafeParcelWriter.writeIBinder(parcel, 2, statusBinder, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
