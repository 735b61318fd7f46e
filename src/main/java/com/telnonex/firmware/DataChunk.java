package com.telnonex.firmware;

import com.telnonex.logging.BinaryUtils;

/**
 * A single chunk of data with its address and crc.
 */

class DataChunk
{
    int address;
    short crc;
    byte[] data;

    public DataChunk()
    {
    }

    public DataChunk(int baseAddr, byte[] data)
    {
        this.address = baseAddr;
        this.data = data;
        // The CRC is computed once here, so later changes to data are not reflected in it.
        crc();
    }

    private void crc()
    {
    	// Only the low 16 bits of the CRC are kept.
    	crc = (short) BinaryUtils.crc(data);
    }
}
