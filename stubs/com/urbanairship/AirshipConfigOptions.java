// Stands for the Urban Airship SDK (push; not served by any registry): a plain stand-in that lets the code run.
// No push service is reached: push is reported unavailable and no channel or token is ever issued.
package com.urbanairship;

public class AirshipConfigOptions {
    public final boolean channelCaptureEnabled = false;
}
