// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** A value (or values, by field) over a time interval. */
public class DataPoint {
    private final DataSource dataSource;
    private final Map<Field, Value> values = new HashMap<>();
    private long startMillis, endMillis;

    DataPoint(DataSource source) { dataSource = source; }

    public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
        startMillis = unit.toMillis(start);
        endMillis = unit.toMillis(end);
        return this;
    }

    public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }

    public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }

    public Value getValue(Field field) {
        // Any field gets a fresh value on first use, where the library rejects fields that are not
        // in the data type.
        Value v = values.get(field);
        if (v == null) values.put(field, v = new Value());
        return v;
    }

    public DataSource getDataSource() { return dataSource; }
}
