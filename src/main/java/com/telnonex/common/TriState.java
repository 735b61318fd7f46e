/*
 * Encodes a boolean that may be unset while keeping a default: 1 and 0 are set true and false, -1
 * and -2 unset false and true. isSet() accepts only the first two, and bool() is true for both
 * true variants. fromBool(Boolean) maps null to UNSET_FALSE, and fromValue() returns null for
 * other ints.
 */
package com.telnonex.common;

public enum TriState
{
    TS_TRUE(1), TS_FALSE(0), UNSET_FALSE(-1), UNSET_TRUE(-2);

    private final int value;

    public static final TriState TRUE = TS_TRUE;
    public static final TriState FALSE = TS_FALSE;

    private static TriState values[] = null;

    TriState(int value)
    {
        this.value = value;
    }

    public boolean isSet()
    {
        return this == TS_TRUE || this == TS_FALSE;
    }

    public boolean notSet()
    {
        return !isSet();
    }

    public boolean bool()
    {
        return this == TS_TRUE || this == UNSET_TRUE;
    }

    public static TriState fromBool(boolean value)
    {
        return value ? TS_TRUE : TS_FALSE;
    }

    public static TriState fromBool(Boolean value)
    {
        return value == null ? UNSET_FALSE : (value ? TS_TRUE : TS_FALSE);
    }

    public int value()
    {
        return this.value;
    }

    public static TriState fromValue(int value)
    {
        // values() returns a new array on each call, so the first call stores it for reuse.
        if (values == null)
            values = TriState.values();

        for (int i = 0; i < values.length; i++)
        {
            if (values[i].value() == value)
                return values[i];
        }
        return null;
    }
}
