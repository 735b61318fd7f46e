/*
 * Marker type that adds no members to the Diagnostics interface it extends.
 */
package com.telnonex.bandservice;

import com.telnonex.band.Diagnostics;

public interface BandDiagnostics extends Diagnostics {
}
