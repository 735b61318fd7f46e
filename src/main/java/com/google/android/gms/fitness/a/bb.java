/*
 * Rebuilds ba from a safe-parcel, reading the address from field 2 and the status binder from
 * field 3, the same ids ba writes.
 */
package com.google.android.gms.fitness.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class bb
  implements Parcelable.Creator
{
  @Override
  public final Object[] newArray(int size)
  {
    return new ba[size];
  }
  
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Both values stay null if their fields are missing, and ba is built from whatever was found.
    String deviceAddress = null;
    IBinder statusBinder = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      // Any other id, including 1, is skipped.
      default: 
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 2: 
        deviceAddress = SafeParcelReader.createString(parcel, header);
        break;
      case 3: 
        statusBinder = SafeParcelReader.readIBinder(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ba(deviceAddress, statusBinder);
  }
}
