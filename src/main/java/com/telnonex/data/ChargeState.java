/*
 * Holds a date and a charging flag; clear() resets both to zero and false.
 */
package com.telnonex.data;

public class ChargeState {
    public long date;
    public boolean isCharging;

    public void clear() {
        date = 0;
        isCharging = false;
    }
}

// eof
