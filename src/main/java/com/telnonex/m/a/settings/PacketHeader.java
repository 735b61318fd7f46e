package com.telnonex.m.a.settings;

public class PacketHeader {
   public static final int SIZE = 2;

   public byte id;                    // PDU id
   public int len;                    // payload length, not including id or length

   void fillBytes(byte[] response) {
      response[0] = id;
      response[1] = (byte) len;
   }

   void unpack(byte[] data) {
      id = data[0];
      len = (data[1] & 0x000000ff);
   }
}
