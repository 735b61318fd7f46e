/*
 * Rebuilds bc from a safe-parcel, matching the ids bc writes: a DataType from field 1 and an a_2
 * from field 2, each through its CREATOR, and a status binder from field 3.
 */
package com.google.android.gms.fitness.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fitness.data.DataType;

public final class bd
  implements Parcelable.Creator
{
  @Override
  public final Object[] newArray(int size)
  {
    return new bc[size];
  }
  
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Each value stays null when its field is absent, and bc takes the nulls as given.
    DataType dataType = null;
    com.google.android.gms.fitness.data.a_2 dataSource = null;
    IBinder statusBinder = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      // Unknown ids are skipped, so extra fields do not break parsing.
      default: 
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1: 
        dataType = SafeParcelReader.createParcelable(parcel, header, DataType.CREATOR);
        break;
      case 2: 
        dataSource = SafeParcelReader.createParcelable(parcel, header, com.google.android.gms.fitness.data.a_2.CREATOR);
        break;
      case 3: 
        statusBinder = SafeParcelReader.readIBinder(parcel, header);
      }
    }
    // Throws if the loop did not stop exactly at the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new bc(dataType, dataSource, statusBinder);
  }
}
