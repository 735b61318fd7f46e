/*
 * Groups the state enums used by the synchromesh code: sync conditions, power and speed modes, and
 * a protocol version that maps to and from an integer through IntValued and ValueFinder.
 */
package com.telnonex.synchromesh;

import com.telnonex.core.values.IntValued;
import com.telnonex.core.values.ValueFinder;

class SynchromeshStates {

	enum SyncState {
		NOW_CONNECTED,
		NOW_NO_BLE,
		NOW_DISABLED,
		NOW_BIGFAST,
		NOW_HAVE_WB,
		NOW_IN_FOREGROUND,
		NOW_IN_BACKGROUND,
		NOW_IN_BG_SUSPEND,
		FW_FULL,
		BLE_JUST_STARTED,
		NEEDS_MORE_DELAY,
		NOW_INITED,
	}
	
	enum PowerMode {
        BIGFAST,
        FG,
        BG;
	}
	
	enum SpeedMode {
        IFAST,
        IFG,
        IBG,
        IFASTER_THAN_FAST;
    }
    
    static enum ProtocolVersion implements IntValued {
        V1(1),
        V2(2),
        V3(3);

        private final int v;
        
        // lazily cached copy of values()
        private static ProtocolVersion[] values = null;
        
        private ProtocolVersion(final int v) 
        {
            this.v = v;
        }

        @Override
        public int value() 
        {
            // The integer is the protocol number, so V2.value() is 2.
            return this.v;
        }

        public static ProtocolVersion fromValue(final int value) {
            // values() builds a new array on each call, so the array kept on the first lookup is
            // reused by later ones.
            if(values == null) values = ProtocolVersion.values();
            // ValueFinder compares value against each constant's value(); what comes back for an
            // unmatched number, such as 4, is decided there.
            return ValueFinder.findValue(values, value);
        }
    }
}
