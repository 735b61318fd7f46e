/*
 * Lists the rule types, each with an integer code; fromValue maps a code back to its constant and
 * returns null for a code with no match.
 */
package com.telnonex.data;

public enum ActivityRuleType {
        UNDEFINED(0),
        STEPS(1),
        CALORIES(2),
        DISTANCE(3);

    public int value() {
        return value;
    }

    public static ActivityRuleType fromValue(int value) {
        // values() builds a new array on each call, so it is fetched once and cached for later
        // lookups.
        if (values == null)
            values = values();

        for (int i = 0; i < values.length; ++i)
            if (values[i].value() == value)
                return values[i];

        return null;
    }

    private ActivityRuleType(int value) {
        this.value = value;
    }

    private final int value;

    private static ActivityRuleType[] values = null;
}

// eof
