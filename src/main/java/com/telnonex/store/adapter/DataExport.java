/*
 * Adapts an ActivityStore to the band-side export interface. hasDataForExport asks DataExporter
 * whether anything is pending. writeExport runs an export into the JsonWriter and keeps the
 * returned exporter, and markAsHandled acts on that kept exporter, so it returns false until
 * writeExport has run.
 */
package com.telnonex.store.adapter;

import android.util.JsonWriter;

import com.telnonex.data.ActivityStore;
import com.telnonex.data.DataExporter;

import java.io.IOException;

public class DataExport implements com.telnonex.band.DataExport {

	private DataExporter exporter = null;
	private final ActivityStore activityStore;
	
	public DataExport(ActivityStore astore) {
		activityStore = astore;
	}
	
	@Override
	public boolean hasDataForExport() {
		return DataExporter.exportDataAvailable(activityStore);
	}

	@Override
	public boolean writeExport(JsonWriter writer, int secsSince2000UT) throws IOException, InterruptedException {
		exporter = DataExporter.export(activityStore, writer, secsSince2000UT);
		// Negates finished(), so true means the exporter reports it has not finished.
		return !(exporter.finished());
	}

	@Override
	public boolean markAsHandled() {
		return exporter != null && exporter.markAsHandled();
	}

}
