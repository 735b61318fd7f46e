/*
 * Enum of recording kinds, each carrying a fixed integer code that fromValue maps back to its
 * constant.
 */
package com.telnonex.data;

public enum RecordingType
{
    UNDEFINED ( 0 ),
    TIMED     ( 1 ),
    SLEEP     ( 2 ),
    NAP       ( 3 );

    private RecordingType ( int value ) { this.value = value; }
    public int value ( ) { return value; }
    final private int value;

    /**
     * Searches a values() array cached on first use: fromValue(2) returns SLEEP, and an unknown
     * code such as 7 returns null.
     */
    public static RecordingType fromValue ( int value )
    {
        if ( null == values )
            values = values();

        for ( int i = 0; i < values.length; ++i )
            if ( values[i].value() == value )
                return values[i];

        return null;
    }

    private static RecordingType values[] = null;
}
