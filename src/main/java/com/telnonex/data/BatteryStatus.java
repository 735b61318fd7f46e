/*
 * Battery status snapshot; clear() resets all three fields to zero.
 */
package com.telnonex.data;

public class BatteryStatus
{
public long timestamp;
public int batteryPercent;
public int hostUtOffset;

public void clear()
{
    batteryPercent = 0;
    timestamp = 0;
    hostUtOffset = 0;
}

}
