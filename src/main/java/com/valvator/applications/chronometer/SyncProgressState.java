/*
 * Holds plain flags, timestamps and counters for a sync's progress, with no behaviour of its own.
 */
package com.valvator.applications.chronometer;

class SyncProgressState {

    boolean complete;
    boolean isDownloadAndActivate;
    int progress;
    boolean success;
    boolean connectionError;
    /**
     * Starts at Long.MAX_VALUE rather than 0.
     */
    long sendStartTime = Long.MAX_VALUE;
    long sendCompleteTime;
    long sendButtonPressTime;
    long downloadProgressTime;
    long disconnectTime;
    long initialRecoonnectTime;
    long initialDisconnectTime;
    int step;

}
