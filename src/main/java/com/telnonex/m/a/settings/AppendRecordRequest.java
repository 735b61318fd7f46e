package com.telnonex.m.a.settings;

import com.telnonex.info.records.Record;

/**
 * Sends one record up to the device.
 *
 */
public class AppendRecordRequest extends AbRequest {
	
	public Record record;

	public AppendRecordRequest() {
		// as we don't know the length yet, just use the max size.
		super(AbPacket.AB_APPEND_RECORD, Record.getMaxSize());
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		this.record = Record.createFromByteArray(buffer, offset, true);
	}
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		this.record.toByteArrayEmbeddedForBand(buffer, offset);
	}
}
