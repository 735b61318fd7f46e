/*
 * Holds a device address string and a status callback as a safe-parcelable request. One
 * constructor takes the raw status binder so bb can unparcel it, and the other takes a ready bt.
 * writeToParcel uses field ids 2 and 3, which are the ones bb reads.
 */
package com.google.android.gms.fitness.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.internal.bt;
import com.google.android.gms.fitness.internal.bu;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ba
  extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<ba> CREATOR = new bb();
  private final String deviceAddress;
  private final bt zzgj;
  
  ba(String deviceAddress, IBinder statusBinder)
  {
    this.deviceAddress = deviceAddress;
    this.zzgj = bu.zzj(statusBinder);
  }
  
  public ba(String deviceAddress, bt zzgj)
  {
    this.deviceAddress = deviceAddress;
    this.zzgj = zzgj;
  }
  
  @Override
  public final String toString()
  {
    // Only the address appears in the text; the callback is left out.
    return String.format("UnclaimBleDeviceRequest{%s}", new Object[] { this.deviceAddress });
  }
  
  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 2, this.deviceAddress, false);
    bt statusCallback = this.zzgj;
    IBinder statusBinder;
    // A null callback becomes a null binder, and with writeNull false field 3 is then left out
    // entirely.
    if (statusCallback == null) {
      statusBinder = null;
    } else {
      statusBinder = statusCallback.asBinder();
    }
    SafeParcelWriter.writeIBinder(parcel, 3, statusBinder, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
