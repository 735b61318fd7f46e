/*
 * Rebuilds ay from a safe-parcel and passes all three values to ay's constructor: field 1 is an h
 * read through h.CREATOR, field 2 is a boolean and field 3 is a status binder.
 */
package com.google.android.gms.fitness.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fitness.data.h;

public final class az
  implements Parcelable.Creator
{
  @Override
  public final Object[] newArray(int size)
  {
    return new ay[size];
  }
  
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    h device = null;
    // This value stays false, and the other two stay null, when their fields are absent, since the
    // loop only assigns the fields it finds.
    boolean boolValue = false;
    IBinder statusBinder = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      // Unknown ids are skipped rather than rejected.
      default: 
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1: 
        device = SafeParcelReader.createParcelable(parcel, header, h.CREATOR);
        break;
      case 2: 
        boolValue = SafeParcelReader.readBoolean(parcel, header);
        break;
      case 3: 
        statusBinder = SafeParcelReader.readIBinder(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ay(device, boolValue, statusBinder);
  }
}
