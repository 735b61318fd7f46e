/*
 * Holds the bootloader details copied from a HelloResponse: hardware platform, receive buffer
 * size, bootloader version, and a list of memory zones. The first zone in the list is the
 * application zone and the rest are auxiliary zones. ok() treats a zero buffer size as no usable
 * reply, so a fresh or cleared object is not ok until assignFrom fills it.
 */
package com.telnonex.firmware;

import com.telnonex.dfu.protocol.HelloResponse;

import java.util.ArrayList;

/**
 * Bootloader information reported by the device in its reply to a hello.
 */
public class DeviceInfo
{
    private int hardwareVersion;
    private  int remoteReceiveBufferSize;
    private  int bslSoftwareVersion;
    private  int reserved1;
    private ArrayList<MemoryZone> zones = new ArrayList<MemoryZone>();

    public DeviceInfo(HelloResponse rsp)
    {
        this();
        assignFrom(rsp);
    }

    public DeviceInfo()
    {
    }

    public boolean ok()
    {
        return remoteReceiveBufferSize != 0;
    }

    public void clear()
    {
      hardwareVersion = 0;
      bslSoftwareVersion = 0;
      reserved1 = 0;
      remoteReceiveBufferSize = 0;

      zones.clear();
    }

  public int hwPlatformId()
  {
    return hardwareVersion;
  }

  /**
   * @return the bootloader software version
   */
  public int bslSoftwareVersion()
  {
    return bslSoftwareVersion;
  }

  public int remoteReceiveBufferSize()
  {
    return remoteReceiveBufferSize;
  }

  /**
   * Throws IndexOutOfBoundsException until assignFrom has added the application zone.
   */
  public MemoryZone appZone()
  {
    return zones.get(0);
  }

  /**
   * Appends zones rather than replacing them, so clear must run before a second response is
   * assigned, or appZone keeps returning the first response's zone.
   */
  void assignFrom(HelloResponse rsp)
  {
    hardwareVersion = rsp.hardwareVersion;
    bslSoftwareVersion = rsp.bslSoftwareVersion;
    reserved1 = rsp.reserved1;
    remoteReceiveBufferSize = rsp.maxAcceptableInboundBytes;

    zones.add(rsp.appZone);

    // Counts ac down so that auxZones are copied in order; with auxZoneCount 2, ac=2 adds index 0
    // and ac=1 adds index 1.
    for(int ac = rsp.auxZoneCount; ac != 0; --ac)
    {
      zones.add(rsp.auxZones[rsp.auxZoneCount - ac]);
    }
  }

  void unpack(byte[] o)
  {
  }


  @Override
  public String toString()
  {
    StringBuilder bld = new StringBuilder();

    bld.append("HW platform: ");
    bld.append(hwPlatformId());
    bld.append('\n');

    bld.append("Remote RX buffer size: ");
    bld.append(remoteReceiveBufferSize());
    bld.append(" bytes\n");

    //
    // Application zone
    //
    bld.append("App Zone base: 0x");
    bld.append(Integer.toHexString(zones.get(0).baseAddr));
    bld.append(" Page size: ");
    bld.append(zones.get(0).erasablePageSize);
    bld.append(" Page count: ");
    bld.append(zones.get(0).erasablePageCount);
    bld.append('\n');


    bld.append("Aux zone count: ");
    // The aux count leaves out the application zone at index 0.
    bld.append(zones.size() - 1);
    bld.append('\n');

    for(int zone = 1, zc = zones.size(); zone < zc;  zone += 1)
    {
      bld.append(" Aux zone ");
      bld.append(zone);
      bld.append('\n');

      bld.append("   Zone base: 0x");
      bld.append(Integer.toHexString(zones.get(zone).baseAddr));

      bld.append("   Page size: ");
      bld.append(zones.get(zone).erasablePageSize);

      bld.append("   Page count: ");
      bld.append(zones.get(zone).erasablePageCount);

      if(zone + 1 <= zc)
      {
        bld.append('\n');
      }
    }
    return bld.toString();
  }


}
