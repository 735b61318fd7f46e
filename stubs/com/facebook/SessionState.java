// Stands for the Facebook Android SDK 3.x (not served by any registry): a plain stand-in that lets the code run.
// No session ever opens here (sign-in services are not rebuilt), so nothing is posted.
package com.facebook;

public enum SessionState {
    CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened() { return this == OPENED; }
}
