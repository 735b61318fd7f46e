/*
 * Describes a flash region as a base address, an erasable page size and a page count. unpackStream
 * reads them from three consecutive 32-bit fields starting at offset, and SIZE is their 12-byte
 * total.
 */
package com.telnonex.firmware;

import com.telnonex.logging.BinaryUtils;

public class MemoryZone
{
  int baseAddr;
  int erasablePageSize;
  int erasablePageCount;

  static public final int SIZE 		    = 4 + 4 + 4;

  public MemoryZone()
  {
  }

  public void unpackStream(byte [] buffer, int offset)
  {
    baseAddr              =BinaryUtils.bytesToInt32   (buffer, offset); offset+=4;
    erasablePageSize      =BinaryUtils.bytesToInt32   (buffer, offset); offset+=4;
    erasablePageCount     =BinaryUtils.bytesToInt32   (buffer, offset);
  }

}
