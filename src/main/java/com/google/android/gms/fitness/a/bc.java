/*
 * Holds a DataType, a data source of type a_2 and a status callback as a safe-parcelable value. bd
 * rebuilds it through the binder constructor, and writeToParcel writes the three parts as fields 1
 * to 3. Equality rests on the data type and data source only.
 */
package com.google.android.gms.fitness.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.internal.bt;
import com.google.android.gms.fitness.internal.bu;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.fitness.data.DataType;

public final class bc
  extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<bc> CREATOR = new bd();
  private final DataType zzq;
  private final com.google.android.gms.fitness.data.a_2 zzr;
  private final bt zzgj;
  
  bc(DataType dataType, com.google.android.gms.fitness.data.a_2 dataSource, IBinder statusBinder)
  {
    this.zzq = dataType;
    this.zzr = dataSource;
    this.zzgj = bu.zzj(statusBinder);
  }
  
  public bc(DataType dataType, com.google.android.gms.fitness.data.a_2 dataSource, bt statusCallback)
  {
    this.zzq = dataType;
    this.zzr = dataSource;
    this.zzgj = statusCallback;
  }
  
  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    // Both parcelables are written with the caller's flags. With writeNull false, a null one is
    // simply left out, and bd then keeps it null.
    SafeParcelWriter.writeParcelable(parcel, 1, this.zzq, flags, false);
    SafeParcelWriter.writeParcelable(parcel, 2, this.zzr, flags, false);
    bt statusCallback = this.zzgj;
    IBinder statusBinder;
    if (statusCallback == null) {
      statusBinder = null;
    } else {
      statusBinder = statusCallback.asBinder();
    }
    SafeParcelWriter.writeIBinder(parcel, 3, statusBinder, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
  
  /**
   * Two instances with equal data type and data source are equal even when their status callbacks
   * differ; Objects.equal treats two nulls as equal.
   */
  @Override
  public final boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if ((other instanceof bc))
    {
      bc otherRequest = (bc)other;
      if ((Objects.equal(this.zzr, otherRequest.zzr)) && (Objects.equal(this.zzq, otherRequest.zzq))) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public final int hashCode()
  {
    // Uses the same two fields as equals, so equal objects share a hash code.
    return Objects.hashCode(new Object[] { this.zzr, this.zzq });
  }
}
