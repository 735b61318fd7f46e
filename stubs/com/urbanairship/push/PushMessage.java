// Stands for the Urban Airship SDK (push; not served by any registry): a plain stand-in that lets the code run.
// No push service is reached: push is reported unavailable and no channel or token is ever issued.
package com.urbanairship.push;

public class PushMessage {
    private final String alert;

    public PushMessage(String alert) { this.alert = alert; }

    public String getAlert() { return alert; }
}
