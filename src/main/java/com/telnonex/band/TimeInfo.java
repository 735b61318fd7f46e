package com.telnonex.band;

/**
 * Device local time is timeGMTSecs plus gmtOffsetToDeviceLocal, both in seconds.
 */
public interface TimeInfo
{
    /**
     * @return
     *   The time of this entry in GMT seconds
     */
    public int timeGMTSecs();

    /**
     * @return
     *   The offset in seconds from GMT to the device's local time
     */
    public int gmtOffsetToDeviceLocal();

    public DataFormat.LocationFix location();
}
