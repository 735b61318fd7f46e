/*
 * Wraps a LocationRecord2 for info subtype 0x9. The parser hands the buffer and payload index to
 * it, and toByteArray writes the InfoRecord header and then lets it write the payload at the
 * returned index.
 */
package com.telnonex.info.records;

/** info type=9 */
public class LocationRecord extends InfoRecord {
	public LocationRecord2 locationRec;

	public LocationRecord() {
		super(LOCATION);
	}

	LocationRecord(int type, int subType, int offset, byte[] bytes, int index) {
		super(INFO, LOCATION, offset);
		locationRec = new LocationRecord2(bytes, index);
	}

	@Override
	public int toByteArray(byte[] buf, int index) {
		int start = super.toByteArray(buf, index);
		return locationRec.toByteArray(buf, start);
	}

	@Override
	public String toString() {
		return "INFO LOCATION";
	}

}
