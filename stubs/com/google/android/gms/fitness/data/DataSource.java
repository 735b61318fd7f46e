// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness.data;

/** Who wrote the data, and of which type. */
public class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final String appPackageName, streamName;
    private final DataType dataType;
    private final int type;

    private DataSource(Builder b) {
        appPackageName = b.appPackageName;
        streamName = b.streamName;
        dataType = b.dataType;
        type = b.type;
    }

    public String getAppPackageName() { return appPackageName; }
    public String getStreamName() { return streamName; }
    public DataType getDataType() { return dataType; }
    public int getType() { return type; }

    public static class Builder {
        private String appPackageName, streamName;
        private DataType dataType;
        /**
         * Defaults to TYPE_RAW, so build never asks for it, where the library's builder fails
         * unless a type is set.
         */
        private int type;

        public Builder setAppPackageName(String packageName) { appPackageName = packageName; return this; }
        public Builder setStreamName(String streamName) { this.streamName = streamName; return this; }
        public Builder setDataType(DataType dataType) { this.dataType = dataType; return this; }
        public Builder setType(int type) { this.type = type; return this; }

        public DataSource build() {
            if (dataType == null) throw new IllegalStateException("Must set data type");
            return new DataSource(this);
        }
    }
}
