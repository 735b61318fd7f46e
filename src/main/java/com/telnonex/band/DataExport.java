package com.telnonex.band;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * Specification of data export interface. 
 */
public interface DataExport {
	
	/**
	 * Determine whether object has data ready for export.
	 * @return true if data is ready
	 */
	public boolean hasDataForExport();
	
	/**
	 * Write exported data using the writer passed.
	 *
	 * @param writer The writer to use when writing the export.
	 * @param earliestTime A POSIX time stamp to base the export on
	 * @return whether the data was written successfully.
	 */
	public boolean writeExport(JsonWriter writer, int earliestTime) throws IOException, InterruptedException ;
	
	/**
	 * Mark the exported data as handled.
	 * @return true if successful.
	 */
	public boolean markAsHandled();
}
