/*
 * Maps sleep stages to the fixed ints 0 to 3; fromValue() scans the constants, cached lazily in a
 * static array, and returns null for an int with no stage.
 */
package com.telnonex.common;

public enum SleepStage
{
    UNDEFINED(0), AWAKE(1), LIGHT(2), DEEP(3);

    private final int value;

    private static SleepStage values[] = null;

    SleepStage(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return this.value;
    }

    public static SleepStage fromValue(int value)
    {
        if (values == null)
            values = SleepStage.values();

        for (int i = 0; i < values.length; i++)
        {
            if (values[i].value() == value)
                return values[i];
        }
        return null;
    }

}
