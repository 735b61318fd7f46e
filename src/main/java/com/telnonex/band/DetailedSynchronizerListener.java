package com.telnonex.band;

/**
 * Adds a syncCompleted overload that also reports total bytes and seconds.
 */
public interface DetailedSynchronizerListener extends SynchronizerListener {
    /**
     * Reports the completion of a band sync with additional details
     */
    public void syncCompleted(DataFormat.ResultCode status, int totalBytes, int totalSecs);
}
