/*
 * Marker type that adds nothing to BandDetectorListener's disconnected and may-be-connected
 * callbacks.
 */
package com.telnonex.banddetect;

public interface BandDetectorCallbacks extends BandDetectorListener {
}
