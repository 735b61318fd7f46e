// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Data points of one source. */
public class DataSet {
    private final DataSource dataSource;
    private final List<DataPoint> points = new ArrayList<>();

    private DataSet(DataSource source) { dataSource = source; }

    public static DataSet create(DataSource source) { return new DataSet(source); }

    public DataPoint createDataPoint() { return new DataPoint(dataSource); }

    /**
     * Accepts any point unchecked, where the library rejects points from another data source.
     */
    public void add(DataPoint point) { points.add(point); }

    public List<DataPoint> getDataPoints() { return Collections.unmodifiableList(points); }

    public DataSource getDataSource() { return dataSource; }

    public DataType getDataType() { return dataSource.getDataType(); }
}
