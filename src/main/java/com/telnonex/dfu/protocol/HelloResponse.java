/*
 * Decodes the HELLO reply: device versions, the largest inbound transfer it accepts, the
 * application zone and a variable list of auxiliary zones, each zone taking 12 bytes.
 */
package com.telnonex.dfu.protocol;

import com.telnonex.firmware.MemoryZone;
import com.telnonex.logging.BinaryUtils;

public class HelloResponse extends DfuResponse {
	
    HelloResponse(PacketHeader header) {
		super(header);
	}

	public int hardwareVersion;
	public int bslSoftwareVersion;
	public int reserved1;
	public int maxAcceptableInboundBytes;
	public MemoryZone appZone = new MemoryZone();
	public int auxZoneCount;
	public MemoryZone[] auxZones;

	@Override
    protected void unpackResponse(byte[] buf, int offset) {
		int i = offset;
		// The fixed part is a 2-byte hardware version, two single bytes read as unsigned 0-255, a
		// 4-byte size and then the 12-byte app zone.
		this.hardwareVersion = BinaryUtils.bytesToInt16(buf, i);
		i += 2;
		this.bslSoftwareVersion = 0x000000FF & (int)buf[i++];
		this.reserved1 = 0x000000FF & (int)buf[i++];
		this.maxAcceptableInboundBytes = BinaryUtils.bytesToInt32(buf, i);
		i += 4;
		this.appZone.unpackStream(buf, i);
		i += 12;
		this.auxZoneCount = BinaryUtils.bytesToInt16(buf, i);

        i += 2;
        // The declared zone count is clamped to what the buffer holds: with offset 6 the list
        // starts at byte 28, so a 50-byte buffer fits (50 - 28) / 12 = 1 zone, and a negative
        // count becomes 0.
        int zonesInBuffer = Math.max(0, (buf.length - i) / 12);
        if (this.auxZoneCount < 0) {
            this.auxZoneCount = 0;
        } else if (this.auxZoneCount > zonesInBuffer) {
            this.auxZoneCount = zonesInBuffer;
        }
        this.auxZones = new MemoryZone[this.auxZoneCount];

        for (int zoneIndex = 0; zoneIndex < this.auxZoneCount; zoneIndex++) {
            MemoryZone zone = this.auxZones[zoneIndex] = new MemoryZone();
            zone.unpackStream(buf, i);
            i += 12;
        }
	}

}
