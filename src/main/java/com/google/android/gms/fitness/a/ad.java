/*
 * Rebuilds an ac object from a safe-parcel stream by reading each field by its numeric id, and
 * makes typed ac arrays.
 */
package com.google.android.gms.fitness.a;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

public final class ad
    implements Parcelable.Creator {

  @Override
  public final Object[] newArray(int size) {
    return new ac[size];
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    // The returned value is the parcel position where this object's data ends, and it bounds the
    // read loop below.
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    // Any field that is absent from the parcel keeps these defaults (null or zero) when it is
    // passed to the constructor.
    DataSource dataSource = null;
    DataType dataType = null;
    IBinder intervalTimeObj = null;
    int fastestRate = 0;
    int batchRequestTime = 0;
    long outputPeriod = 0;
    long timeOut = 0;
    PendingIntent mDeliveryIntent = null;
    long startTime = 0;
    int accuracyMode = 0;
    ArrayList<LocationRequest> mRawLocationRequests = null;
    long defaultFastestInterval = 0;
    IBinder clientImpl = null;
    // Fields may come in any order; each one carries a header with its id and size, so the loop
    // reads until the end position.
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(readHeader)) {
        case 1:
          dataSource = SafeParcelReader.createParcelable(parcel, readHeader, DataSource.CREATOR);
          break;
        case 2:
          dataType = SafeParcelReader.createParcelable(parcel, readHeader, DataType.CREATOR);
          break;
        // Ids 3 and 13 both hold raw binders, and they fill separate constructor arguments.
        case 3:
          intervalTimeObj = SafeParcelReader.readIBinder(parcel, readHeader);
          break;
        case 4:
          fastestRate = SafeParcelReader.readInt(parcel, readHeader);
          break;
        case 5:
          batchRequestTime = SafeParcelReader.readInt(parcel, readHeader);
          break;
        case 6:
          outputPeriod = SafeParcelReader.readLong(parcel, readHeader);
          break;
        case 7:
          timeOut = SafeParcelReader.readLong(parcel, readHeader);
          break;
        case 8:
          mDeliveryIntent = SafeParcelReader.createParcelable(parcel, readHeader, PendingIntent.CREATOR);
          break;
        case 9:
          startTime = SafeParcelReader.readLong(parcel, readHeader);
          break;
        case 10:
          accuracyMode = SafeParcelReader.readInt(parcel, readHeader);
          break;
        // Id 11 is a typed list of LocationRequest values built with that class's creator.
        case 11:
          mRawLocationRequests =
              SafeParcelReader.createTypedList(parcel, readHeader, LocationRequest.CREATOR);
          break;
        case 12:
          defaultFastestInterval = SafeParcelReader.readLong(parcel, readHeader);
          break;
        case 13:
          clientImpl = SafeParcelReader.readIBinder(parcel, readHeader);
          break;
        // Unknown ids are skipped by their recorded size, so parcels that carry extra fields still
        // read without error.
        default:
          SafeParcelReader.skipUnknownField(parcel, readHeader);
      }
    }
    // Fails if reading did not stop exactly at the end position, for example when a field was
    // malformed.
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    // The argument order must match ac's constructor, which differs from the id order only in that
    // each id fills its own slot.
    return new ac(dataSource, dataType, intervalTimeObj, fastestRate,
        batchRequestTime, outputPeriod, timeOut, mDeliveryIntent, startTime, accuracyMode,
        mRawLocationRequests, defaultFastestInterval, clientImpl);
  }
}
