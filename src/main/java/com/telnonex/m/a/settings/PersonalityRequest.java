/*
 * Sends a hardware-personalization payload: one type byte followed by up to 251 raw bytes kept in
 * generic. Calendar-hand positions are also mirrored into calendarHandPos.
 */
package com.telnonex.m.a.settings;

public class PersonalityRequest extends AbRequest {

    public final static byte AB_HW_PERSONALITY_TYPE_CALENDAR_HAND_POSITION = 0x01;

    public byte   type;
    public byte[] calendarHandPos = new byte[32];
    public byte[] generic = new byte[251] ;

    public PersonalityRequest()
    {
        // 252 is the type byte plus the full 251-byte generic buffer.
        super(AbPacket.AB_SET_HARDWARE_PERSONALIZATION, 252);
    }

    public PersonalityRequest(int personalityType, byte[] data)
    {
        super(AbPacket.AB_SET_HARDWARE_PERSONALIZATION, (int) (data.length + 1)); // +1 for the type byte

        type      = (byte)personalityType;
        // If data is longer than 251 bytes, arraycopy throws; for the calendar type the limit
        // below is 32 bytes.
        System.arraycopy(data, 0, generic, 0, data.length);

        if (personalityType == AB_HW_PERSONALITY_TYPE_CALENDAR_HAND_POSITION)
        {
            System.arraycopy(data, 0, calendarHandPos, 0, data.length);
        }

    }

    protected void fillBytes( byte[] data, int offset )
    {
        data[offset] = type;
        // header.len counts the type byte, hence the minus one for the bytes copied after it.
        System.arraycopy(generic, 0, data, offset + 1, (header.len - 1));
    }

    protected void readBytes( byte[] data, int offset )
    {
        type = data[offset];
        // Only generic is refilled here; calendarHandPos keeps whatever it held before.
        System.arraycopy(data, offset + 1, generic, 0, (header.len - 1));
    }
}
