/*
 * Rebuilds aw from a safe-parcel by scanning field headers up to the object's end. It collects the
 * callback binder from field 1 and the status binder from field 2, then calls aw's binder
 * constructor.
 */
package com.google.android.gms.fitness.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ax
  implements Parcelable.Creator
{
  @Override
  public final Object[] newArray(int size)
  {
    return new aw[size];
  }
  
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    IBinder callbackBinder = null;
    IBinder statusBinder = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      // Unknown field ids are skipped, so a parcel carrying extra fields still parses.
      default: 
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1: 
        callbackBinder = SafeParcelReader.readIBinder(parcel, header);
        break;
      case 2: 
        statusBinder = SafeParcelReader.readIBinder(parcel, header);
      }
    }
    // Throws if reading stopped anywhere other than the recorded end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new aw(callbackBinder, statusBinder);
  }
}
