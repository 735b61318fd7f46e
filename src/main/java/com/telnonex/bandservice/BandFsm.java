/*
 * Drives band discovery and pairing through a table-driven state machine: a 5-by-14 array indexed
 * by state and event ordinal holds an action and a next state for each pair. processEvent looks up
 * the cell for the current state and the incoming event, runs its action reflectively on the
 * WirelessDeviceFinder given to the constructor, then moves to the cell's state. Actions are
 * looked up by name on WirelessDeviceFinderImpl at class load. A name that is not found leaves a
 * null action, which processEvent treats as a pure state change. Enum ordinals serve as indices,
 * so constant order must match the table.
 */
package com.telnonex.bandservice;

import com.telnonex.band.WirelessDeviceFinder;
import com.telnonex.logging.Logger2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class BandFsm {
    private static final Logger2 log = Logger2.getLogger(BandFsm.class);

    /**
     * Row count of the table, one per State constant; the static block builds exactly this many
     * rows.
     */
    static final public int STATES_COUNT=5;
    /**
     * Column count of each row. Event declares 16 constants, so only the first 14 (AUTH_OK through
     * WB_FOUND) have a column, and NOP and AVAIL, with ordinals 14 and 15, fall outside every row.
     */
    static final public int EVENTS_COUNT=14;
    /**
     * Each of these fields holds a reflected zero-argument method, or null when the static block
     * could not find the name; a null action in a cell means the transition only changes state.
     */
    private static final Method FSM_NO_BANDS;
    private static final Method FSM_CANCEL_SCAN;
    private static final Method FSM_SCAN_TIMEOUT;
    private static final Method FSM_START_PAIR;
    private static final Method FSM_START_PAIR_CONNECT_RETRY;
    private static final Method FSM_CONNECT_TIMEOUT;
    private static final Method FSM_CANCEL_CONNECT;
    private static final Method FSM_PAIR_OK;
    private static final Method FSM_PAIR_TIMEOUT;
    private static final Method FSM_CANCEL_PAIRING;
    private static final Method FSM_DISCONNECT_TO_IDLE;
    private static final Method FSM_START_SCAN;
    private static final Method FSM_SPURIOUS;
    private static final Method FSM_START_PAIR_CONNECT;
    private static final Method FSM_TOO_MANY;
    private static final Method FSM_BSL_SIGN_ON;

    private static BandFsm instance;
    /**
     * Static, so every BandFsm constructed overwrites it, and all instances invoke their actions
     * on the most recently supplied finder.
     */
    private static WirelessDeviceFinder wirelessBand;

    /**
     * Constant order defines the column index: AUTH_OK is column 0 and WB_FOUND is column 13,
     * matching the per-row comments in the table. Inserting or reordering constants before
     * WB_FOUND would shift every column.
     */
    public enum Event
    {
        AUTH_OK,
        BAND_PAIR_ACTION,
        BSL_SIGN_ON,
        CANCEL,
        CONNECTED,
        CONNECT_TIMEOUT,
        DISCONNECTED,
        NO_BANDS,
        PAIR_SHORT_CIRCUIT,
        PAIR_TIMEOUT,
        SCAN_TIMEOUT,
        START_SCAN,
        TOO_MANY,
        WB_FOUND,
        NOP,
        AVAIL
    }
    
    /**
     * Constant order defines the row index, so the rows in the static block must run
     * DISCONNECTING, IDLE, PAIRING, PAIR_CONNECTING, SCANNING.
     */
    private enum State
    {
        DISCONNECTING,
        IDLE,
        PAIRING,
        PAIR_CONNECTING,
        SCANNING
    }

    /**
     * One table cell: the action to run, which may be null, and the state processEvent switches to
     * afterwards.
     */
    private static class Transition
    {
        final Method action;
        final State newState;

        Transition(Method action, State newState)
        {
            this.action = action;
            this.newState = newState;
        }
    }

    /**
     * Resolves every action by name before building the table, because the Transition objects
     * capture the resolved Method values. Each NoSuchMethodException is swallowed, so a missing
     * name yields a null action rather than a failed class initialization.
     */
    static
    {
        Method m;
        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_no_bands");
        } catch (NoSuchMethodException e) { }
        FSM_NO_BANDS = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_cancel_scan");
        } catch (NoSuchMethodException e) { }
        FSM_CANCEL_SCAN = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_scan_timeout");
        } catch (NoSuchMethodException e) { }
        FSM_SCAN_TIMEOUT = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_start_pair");
        } catch (NoSuchMethodException e) { }
        FSM_START_PAIR = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_start_pair_connect_retry");
        } catch (NoSuchMethodException e) { }
        FSM_START_PAIR_CONNECT_RETRY = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_connect_timeout");
        } catch (NoSuchMethodException e) { }
        FSM_CONNECT_TIMEOUT = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_cancel_connect");
        } catch (NoSuchMethodException e) { }
        FSM_CANCEL_CONNECT = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_pair_ok");
        } catch (NoSuchMethodException e) { }
        FSM_PAIR_OK = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_pair_timeout");
        } catch (NoSuchMethodException e) { }
        FSM_PAIR_TIMEOUT = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_cancel_pairing");
        } catch (NoSuchMethodException e) { }
        FSM_CANCEL_PAIRING = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_disconnect_to_idle");
        } catch (NoSuchMethodException e) { }
        FSM_DISCONNECT_TO_IDLE = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_start_scan");
        } catch (NoSuchMethodException e) { }
        FSM_START_SCAN = m;

        m = null;
        try
        {
            m = BandFsm.class.getDeclaredMethod("fsm_spurious");
        } catch (NoSuchMethodException e) { }
        FSM_SPURIOUS = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_start_pair_connect");
        } catch (NoSuchMethodException e) { }
        FSM_START_PAIR_CONNECT = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_too_many");
        } catch (NoSuchMethodException e) { }
        FSM_TOO_MANY = m;

        m = null;
        try
        {
            m = WirelessDeviceFinderImpl.class.getDeclaredMethod("fsm_bsl_sign_on");
        } catch (NoSuchMethodException e) { }
        FSM_BSL_SIGN_ON = m;

        //@formatter:off
        fsm = new Transition[][] // fsm[state][event]
        {
{ /* disconnecting */ new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //auth ok
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //band pair action
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //bsl sign on
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //cancel
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //connected
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //connect timeout
                      new Transition(FSM_DISCONNECT_TO_IDLE, State.IDLE), //disconnected
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //no bands
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //pair short circuit
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //pair timeout
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //scan timeout
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //start scan
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING), //too many
                      new Transition(FSM_SPURIOUS,       State.DISCONNECTING)},//wb found

{     /* idle */       new Transition(FSM_SPURIOUS,       State.IDLE), //auth ok
                      new Transition(FSM_SPURIOUS,       State.IDLE), //band pair action
                      new Transition(FSM_SPURIOUS,       State.IDLE), //bsl sign on
                      new Transition(FSM_SPURIOUS,       State.IDLE), //cancel
                      new Transition(FSM_SPURIOUS,       State.IDLE), //connected
                      new Transition(FSM_SPURIOUS,       State.IDLE), //connect timeout
                      new Transition(FSM_SPURIOUS,       State.IDLE), //disconnected
                      new Transition(FSM_SPURIOUS,       State.IDLE), //no bands
                      new Transition(FSM_SPURIOUS,       State.IDLE), //pair short circuit
                      new Transition(FSM_PAIR_TIMEOUT,   State.IDLE), //pair timeout
                      new Transition(FSM_SPURIOUS,       State.IDLE), //scan timeout
                      new Transition(FSM_START_SCAN,     State.SCANNING), //start scan
                      new Transition(FSM_SPURIOUS,       State.IDLE), //too many
                      new Transition(FSM_SPURIOUS,       State.IDLE)},//wb found

{   /* pairing */     new Transition(FSM_SPURIOUS,       State.PAIRING), //auth ok
                      new Transition(FSM_PAIR_OK,        State.IDLE), //band pair action
                      new Transition(FSM_SPURIOUS,       State.PAIRING), //bsl sign on
                      new Transition(FSM_CANCEL_PAIRING, State.DISCONNECTING), //cancel
                      new Transition(FSM_SPURIOUS,       State.PAIRING), //connected
                      new Transition(FSM_SPURIOUS,       State.PAIRING), //connect timeout
                      new Transition(FSM_DISCONNECT_TO_IDLE, State.IDLE), //disconnected
                      new Transition(FSM_SPURIOUS,       State.PAIRING), //no bands
                      new Transition(null,               State.IDLE),     //pair short circuit: no action
                      new Transition(FSM_PAIR_TIMEOUT,   State.DISCONNECTING), //pair timeout
                      new Transition(FSM_SPURIOUS,       State.PAIRING), //scan timeout
                      new Transition(FSM_SPURIOUS,       State.PAIRING), //start scan
                      new Transition(FSM_SPURIOUS,       State.PAIRING), //too many
                      new Transition(FSM_SPURIOUS,       State.PAIRING)},//wb found

{   /* pair_connecting*/ new Transition(FSM_START_PAIR,     State.PAIRING), //auth ok
                      new Transition(FSM_SPURIOUS,       State.PAIR_CONNECTING), //band pair action
                      new Transition(FSM_BSL_SIGN_ON,    State.IDLE), //bsl sign on
                      new Transition(FSM_CANCEL_CONNECT, State.DISCONNECTING), //cancel
                      new Transition(FSM_SPURIOUS,       State.PAIR_CONNECTING), //connected
                      new Transition(FSM_CONNECT_TIMEOUT,State.DISCONNECTING), //connect timeout
                      new Transition(FSM_START_PAIR_CONNECT_RETRY,State.PAIR_CONNECTING), //disconnected
                      new Transition(FSM_SPURIOUS,       State.PAIR_CONNECTING), //no bands
                      new Transition(FSM_SPURIOUS,       State.PAIR_CONNECTING), //pair short circuit
                      new Transition(FSM_SPURIOUS,       State.PAIR_CONNECTING), //pair timeout
                      new Transition(FSM_SPURIOUS,       State.PAIR_CONNECTING), //scan timeout
                      new Transition(FSM_SPURIOUS,       State.PAIR_CONNECTING), //start scan
                      new Transition(FSM_SPURIOUS,       State.PAIR_CONNECTING), //too many
                      new Transition(FSM_SPURIOUS,       State.PAIR_CONNECTING)},//wb found

{   /* scan */          new Transition(FSM_SPURIOUS,      State.SCANNING), //auth ok
                      new Transition(FSM_SPURIOUS,        State.SCANNING), //band pair action
                      new Transition(FSM_SPURIOUS,        State.SCANNING), //bsl sign on
                      new Transition(FSM_CANCEL_SCAN,     State.IDLE), //cancel
                      new Transition(FSM_SPURIOUS,        State.SCANNING), //connected
                      new Transition(FSM_SPURIOUS,        State.SCANNING), //connect timeout
                      new Transition(FSM_SPURIOUS,        State.SCANNING), //disconnected
                      new Transition(FSM_NO_BANDS,        State.IDLE), //no bands
                      new Transition(FSM_SPURIOUS,        State.SCANNING), //pair short circuit
                      new Transition(FSM_SPURIOUS,        State.SCANNING), //pair timeout
                      new Transition(FSM_SCAN_TIMEOUT,    State.SCANNING), //scan timeout
                      new Transition(FSM_SPURIOUS,        State.SCANNING), //start scan
                      new Transition(FSM_TOO_MANY,        State.IDLE), //too many
                      new Transition(FSM_START_PAIR_CONNECT,  State.PAIR_CONNECTING)}}; //wb found

        //@formatter:on
    }

    /**
     * Assigned in the static block above, STATES_COUNT rows by EVENTS_COUNT cells.
     */
    private static final Transition[][] fsm;

    /**
     * Current state of this instance; it changes only at the end of processEvent.
     */
    private State state;

    BandFsm(WirelessDeviceFinder wirelessBand)
    {
        BandFsm.wirelessBand = wirelessBand;
        // IDLE's row is the only one where START_SCAN leads to SCANNING, so a new machine is ready
        // to begin a scan.
        this.state = State.IDLE;
    }

    /**
     * Runs one transition. The action executes while state still holds the old value, and state is
     * updated afterwards even if the action threw, so a failing action never leaves the machine in
     * the old state. Callers may pass only events whose ordinal is below EVENTS_COUNT.
     */
    public void processEvent(Event event)
    {
        log.error("state: " + state + " ordinal: " + state.ordinal());
        log.error("event: " + event + " ordinal: " + event.ordinal());
        // For example, in IDLE (ordinal 1) a START_SCAN event (ordinal 11) selects fsm[1][11],
        // which runs the FSM_START_SCAN action and moves to SCANNING. In SCANNING (ordinal 4),
        // WB_FOUND (ordinal 13) runs FSM_START_PAIR_CONNECT and moves to PAIR_CONNECTING.
        Transition xition = fsm[state.ordinal()][event.ordinal()];
        log.error(String.format("xition from %s to %s on %s (%d to %d on %d)", state.name(), xition.newState.name(),
                event.name(), state.ordinal(), xition.newState.ordinal(), event.ordinal()));
        Method m = xition.action;

        // A null action comes from an unresolved name or from a cell declared with null, such as
        // PAIRING on PAIR_SHORT_CIRCUIT, which goes straight to IDLE.
        if (m == null)
        {
        	// no action; only the state changes
        }
        else
        {
            // fsm_spurious belongs to BandFsm and takes the event, so this branch calls it
            // directly instead of invoking it on the finder.
            if (m == FSM_SPURIOUS)
            {
                fsm_spurious(event);
            }
            else
            {
                log.error("Non-null action.");
                try
                {
                    // Invoked with no arguments on the static finder, so each action must be a
                    // parameterless method of the object passed to the constructor.
                    m.invoke(wirelessBand);
					log.error("Action invoked");
                }
                catch (IllegalAccessException e)
                {
                }
                catch (InvocationTargetException e)
                {
                    // Exceptions thrown inside the action arrive wrapped; only the cause is
                    // logged, and the state change below still happens.
                    log.error("Error during invocation: ", e.getCause());
                }
            }
        }
       
        // go to the next state
        state = xition.newState;
    }

    /**
     * Logs the ignored event by name as a warning; the cell's next state is still applied by
     * processEvent.
     */
    private void fsm_spurious(Event event)
    {
        log.warn(event.name() + " event ignored");
    }

}
