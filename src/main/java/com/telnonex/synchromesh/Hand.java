/*
 * Drives the connection to an armband as a hierarchical state machine: every state is a
 * package-private method taking a StateEvent, looked up by name once in the static initializer and
 * wrapped in a StateHandle. A handler consumes an event by returning eventHandled, or passes it on
 * by returning the handle of its parent state. So the parent links are written in each method's
 * default branch: for example S_FG_SYNC_AND_FW_DOWNLOAD sits under S_FG_SYNC, then S_FG, S_ONLINE
 * and S_TOP. Handlers act through the shared SyncHelper: they query its SyncState flags to pick
 * initial substates and call its hsm_* methods on entry, exit or events. processEvent is the entry
 * point and tells the helper whenever the current state changes.
 */
package com.telnonex.synchromesh;

import com.telnonex.logging.Logger2;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Connect and sync to the armband.
 *
 */
class Hand extends HierarchicalStateMachine
{
    /**
     * Shared by all instances; used for reflection failures, unhandled events and one debug line
     * in s_connecting_base.
     */
    private static final Logger2 log = Logger2.getLogger(Hand.class);

    /**
     * Receives every side effect and answers every hsm_query; set once in the constructor and used
     * by almost every state handler.
     */
    private final SyncHelper handler;
    
    // Events 1 (initial transition), 2 (entry) and 3 (exit) come from the state machine itself.
    // User events start at 5.
    public static final int     EV_AUTH_OK                      =   5;
    public static final int     EV_BG                           =   6;
    public static final int     EV_BLE_OFF                      =   7;
    public static final int     EV_BLE_ON                       =   8;
    public static final int     EV_BSL_CONNECTED                =   9;
    public static final int     EV_BSL_UNEXPECTED               =   10;
    public static final int     EV_CONNECTED                    =   11;
    /**
     * Codes are listed by name, not by value, so 27 to 33 appear out of order. They must stay
     * distinct, since two equal constants in one switch do not compile, and at least 5, since
     * s_parked_for_dfu and s_resetting swallow every code from 5 up as a user event.
     */
    public static final int     EV_CONNECTION_PARAMETERS_SET    =   32;
    public static final int     EV_DELAY_OVER                   =   12;
    public static final int     EV_DIAG                         =   13;
    public static final int     EV_DIS                          =   14;
    public static final int     EV_DISCONNECTED                 =   15;
    public static final int     EV_DISCONNECT_TIMEOUT           =   30;
    public static final int     EV_ENB                          =   16;
    public static final int     EV_FAIL                         =   17;
    public static final int     EV_FG                           =   18;
    public static final int     EV_FIRMWARE_EMPTY               =   19;
    public static final int     EV_FIRMWARE_FULL                =   20;
    public static final int     EV_FIRMWARE_OK                  =   33;
    public static final int     EV_KILL                         =   21;
    public static final int     EV_NEED_DISCONNECT              =   29;
    public static final int     EV_NOP                          =   27;
    public static final int     EV_OK                           =   22;
    public static final int     EV_RESET                        =   23;
    public static final int     EV_SET_ADVERTISED_NAME          =   31;
    public static final int     EV_SET_SYNC_ME_PING_INTERVAL    =   28;
    public static final int     EV_START_DFU                    =   24;
    public static final int     EV_SYNC                         =   25;
    public static final int	    EV_SYNC_FAIL                    =   26;

    private static final int EVENT_COUNT = 29;
    private static String [] eventNames;

    public static String eventName(int event)
    {
        return "";
    }
    
    /**
     * Each field holds the reflective handle of one state-handler method; StateHandle instances
     * built from them are compared in processEvent and passed to isInState, xitionTo and
     * initialXitionTo.
     */
    private static final Method 
	        S_OFFLINE,
	        S_NO_BLE,
	        S_GET_WB,
	        S_DISABLED,
	        S_DIS_NO_BLE,
	        S_DISCON_FOR_DIS,
	        S_DISCO_TO_DEATH,
	        S_DEAD,
	        S_BAND_UNREACHABLE,
	        S_ONLINE,
	        S_PARKED_FOR_DFU,
	        S_PARKED_FOR_MXU,
	        S_BG,
	        S_BG_PARAMETERS,
	        S_BG_SYNC,
	        S_BG_SYNC_AND_FW_DOWNLOAD,
	        S_BG_SUSPEND,
	        S_DISCON_FOR_BG_SUSPEND,
	        S_CLEANUP_FOR_BG_SUSPEND,
	        S_FG,
	        S_FG_PARAMETERS,
	        S_FG_SYNC,
	        S_FG_SYNC_AND_FW_DOWNLOAD,
	        S_FG_BIGFAST_SYNC,
	        S_DIAG,
            S_RESETTING,
	        S_CONNECTING,
	        S_CONNECTING_DELAYED,
	        S_CONNECTING_BASE,
	        S_WAIT_FOR_BAND_CONFIG_DATA,
	        S_AUTH,
            S_INIT;
	
	/**
	 * Resolves every state method by its exact name and its single StateEvent parameter. Each
	 * lookup has its own try, so one missing or renamed method leaves only that field null and the
	 * others still resolve; nothing reports the failure.
	 */
	static
	{

            // Locals are needed because a static final field must be assigned exactly once on
            // every path; assigning it inside the try and leaving it unassigned in the catch would
            // not compile.
            Method
                    S_INIT_tmp = null,
                    S_OFFLINE_tmp = null,
                    S_NO_BLE_tmp = null,
                    S_GET_WB_tmp = null,
                    S_DISABLED_tmp = null,
                    S_DIS_NO_BLE_tmp = null,
                    S_DISCON_FOR_DIS_tmp = null,
                    S_DISCO_TO_DEATH_tmp = null,
                    S_DEAD_tmp = null,
                    S_BAND_UNREACHABLE_tmp = null,
                    S_ONLINE_tmp = null,
                    S_PARKED_FOR_DFU_tmp = null,
                    S_PARKED_FOR_MXU_tmp = null,
                    S_BG_tmp = null,
                    S_BG_PARAMETERS_tmp = null,
                    S_BG_SYNC_tmp = null,
                    S_BG_SYNC_AND_FW_DOWNLOAD_tmp = null,
                    S_BG_SUSPEND_tmp = null,
                    S_DISCON_FOR_BG_SUSPEND_tmp = null,
                    S_CLEANUP_FOR_BG_SUSPEND_tmp = null,
                    S_FG_tmp = null,
                    S_FG_PARAMETERS_tmp = null,
                    S_FG_SYNC_tmp = null,
                    S_FG_SYNC_AND_FW_DOWNLOAD_tmp = null,
                    S_FG_BIGFAST_SYNC_tmp = null,
                    S_DIAG_tmp = null,
                    S_RESETTING_tmp = null,
                    S_CONNECTING_tmp = null,
                    S_CONNECTING_DELAYED_tmp = null,
                    S_CONNECTING_BASE_tmp = null,
                    S_WAIT_FOR_BAND_CONFIG_DATA_tmp = null,
                    S_AUTH_tmp = null;

            
            try
            {
                // getDeclaredMethod sees the package-private handlers of this class alone, not
                // inherited ones, so the name string must match the method below exactly.
                S_INIT_tmp  = Hand.class.getDeclaredMethod("s_init", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_INIT = S_INIT_tmp;

            try
            {
                S_OFFLINE_tmp = Hand.class.getDeclaredMethod("s_offline", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_OFFLINE = S_OFFLINE_tmp;

            try
            {
                S_NO_BLE_tmp = Hand.class.getDeclaredMethod("s_no_ble", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_NO_BLE = S_NO_BLE_tmp;

            try
            {
                S_GET_WB_tmp = Hand.class.getDeclaredMethod("s_get_wb", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_GET_WB = S_GET_WB_tmp;

            try
            {
                S_DISABLED_tmp = Hand.class.getDeclaredMethod("s_disabled", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_DISABLED = S_DISABLED_tmp;

            try
            {
                S_DIS_NO_BLE_tmp = Hand.class.getDeclaredMethod("s_dis_no_ble", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_DIS_NO_BLE = S_DIS_NO_BLE_tmp;

            try
            {
                S_DISCON_FOR_DIS_tmp = Hand.class.getDeclaredMethod("s_discon_for_dis", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_DISCON_FOR_DIS = S_DISCON_FOR_DIS_tmp;

            try
            {
                S_DISCO_TO_DEATH_tmp = Hand.class.getDeclaredMethod("s_disco_to_death", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_DISCO_TO_DEATH = S_DISCO_TO_DEATH_tmp;

            try
            {
                S_DEAD_tmp = Hand.class.getDeclaredMethod("s_dead", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_DEAD = S_DEAD_tmp;
	
            try
            {
                S_BAND_UNREACHABLE_tmp = Hand.class.getDeclaredMethod("s_band_unreachable", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_BAND_UNREACHABLE = S_BAND_UNREACHABLE_tmp;

            
            try
            {
                S_ONLINE_tmp = Hand.class.getDeclaredMethod("s_online", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_ONLINE = S_ONLINE_tmp;

            try
            {
                S_PARKED_FOR_DFU_tmp = Hand.class.getDeclaredMethod("s_parked_for_dfu", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_PARKED_FOR_DFU = S_PARKED_FOR_DFU_tmp;

            try
            {
                S_PARKED_FOR_MXU_tmp = Hand.class.getDeclaredMethod("s_parked_for_mxu", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_PARKED_FOR_MXU = S_PARKED_FOR_MXU_tmp;

            try
            {
                S_BG_tmp = Hand.class.getDeclaredMethod("s_bg", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_BG = S_BG_tmp;

            try
            {
                S_BG_SUSPEND_tmp = Hand.class.getDeclaredMethod("s_bg_suspend", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_BG_SUSPEND = S_BG_SUSPEND_tmp;

            try
            {
                S_DISCON_FOR_BG_SUSPEND_tmp = Hand.class.getDeclaredMethod("s_discon_for_bg_suspend", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_DISCON_FOR_BG_SUSPEND = S_DISCON_FOR_BG_SUSPEND_tmp;

            try
            {
                S_CLEANUP_FOR_BG_SUSPEND_tmp = Hand.class.getDeclaredMethod("s_cleanup_for_bg_suspend", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_CLEANUP_FOR_BG_SUSPEND = S_CLEANUP_FOR_BG_SUSPEND_tmp;

            try
            {
                S_BG_PARAMETERS_tmp = Hand.class.getDeclaredMethod("s_bg_parameters", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_BG_PARAMETERS = S_BG_PARAMETERS_tmp;

            try
            {
                S_BG_SYNC_tmp = Hand.class.getDeclaredMethod("s_bg_sync", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_BG_SYNC = S_BG_SYNC_tmp;

            try
            {
                S_BG_SYNC_AND_FW_DOWNLOAD_tmp = Hand.class.getDeclaredMethod("s_bg_sync_and_fw_download", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_BG_SYNC_AND_FW_DOWNLOAD = S_BG_SYNC_AND_FW_DOWNLOAD_tmp;
	
            try
            {
                S_FG_tmp = Hand.class.getDeclaredMethod("s_fg", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_FG = S_FG_tmp;

            try
            {
                S_FG_PARAMETERS_tmp = Hand.class.getDeclaredMethod("s_fg_parameters", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_FG_PARAMETERS = S_FG_PARAMETERS_tmp;

            try
            {
                S_FG_BIGFAST_SYNC_tmp = Hand.class.getDeclaredMethod("s_fg_bigfast_sync", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_FG_BIGFAST_SYNC = S_FG_BIGFAST_SYNC_tmp;

            try
            {
                S_FG_SYNC_tmp = Hand.class.getDeclaredMethod("s_fg_sync", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_FG_SYNC = S_FG_SYNC_tmp;

            try
            {
                S_FG_SYNC_AND_FW_DOWNLOAD_tmp = Hand.class.getDeclaredMethod("s_fg_sync_and_fw_download", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_FG_SYNC_AND_FW_DOWNLOAD = S_FG_SYNC_AND_FW_DOWNLOAD_tmp;
	
            try
            {
                S_DIAG_tmp = Hand.class.getDeclaredMethod("s_diag", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_DIAG = S_DIAG_tmp;
	
            try
            {
                S_RESETTING_tmp = Hand.class.getDeclaredMethod("s_resetting", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_RESETTING = S_RESETTING_tmp;
	
            
            try
            {
                S_CONNECTING_tmp = Hand.class.getDeclaredMethod("s_connecting", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_CONNECTING = S_CONNECTING_tmp;

            try
            {
                S_CONNECTING_DELAYED_tmp = Hand.class.getDeclaredMethod("s_connecting_delayed", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_CONNECTING_DELAYED = S_CONNECTING_DELAYED_tmp;

            try
            {
                S_CONNECTING_BASE_tmp = Hand.class.getDeclaredMethod("s_connecting_base", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_CONNECTING_BASE = S_CONNECTING_BASE_tmp;

            try
            {
                S_AUTH_tmp = Hand.class.getDeclaredMethod("s_auth", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_AUTH = S_AUTH_tmp;

            try
            {
                S_WAIT_FOR_BAND_CONFIG_DATA_tmp = Hand.class.getDeclaredMethod("s_wait_for_band_config_data", StateEvent.class);
            } catch(NoSuchMethodException ignored) { }
            S_WAIT_FOR_BAND_CONFIG_DATA = S_WAIT_FOR_BAND_CONFIG_DATA_tmp;
        }

    /**
     * @param h who is using me
     */
    public Hand(SyncHelper h)
    {
        // The machine starts at S_INIT; no event is dispatched here, so the handler field is
        // already set by the time init() runs s_init, which queries it.
        super( new StateHandle(S_INIT) );
        handler = h;
    }
    
    /** 
     * Get the state machine ready to drive the BLE interface.
     */
    public void init()
    {
        // Call once after construction and before processEvent; s_init's initial transition reads
        // the helper's NOW_CONNECTED flag to choose S_ONLINE or S_OFFLINE.
        smInit();
    }
    
    
    /**
     *  Process an event in the state hierarchy and notify the handler
     *  when the current state changed.
     */
    public void processEvent(StateEvent event)
    {
        // A fresh handle is taken before dispatch so the state as it was can be compared with
        // currentState once the event has been handled.
        StateHandle was = new StateHandle(currentState);
        smDispatchEvent(event);
        
        // Only a change of state notifies; an event consumed without a transition (for example
        // EV_SYNC in S_FG_SYNC, which just calls hsm_sync) leaves the helper unnotified.
        if(!was.equals(currentState))
        {
            handler.hsm_state_changed();
        }
    }

    
    /**
     * @see HierarchicalStateMachine#initialPsuedoState(int)
     */
    public StateHandle initialPsuedoState(int x)
    {
	    // The argument is ignored and the target is always S_OFFLINE, unlike s_init, which can
	    // choose S_ONLINE.
	    initialXitionTo( new StateHandle(S_OFFLINE));
	    return(eventHandled);
    }
    
    
    /**
     * Call the state machine's member function specified. 
     * @see HierarchicalStateMachine#callMemberFunction(java.lang.reflect.Method, StateEvent, HierarchicalStateMachine)
     */
    @Override
    public StateHandle callMemberFunction( Method focusState, StateEvent event, HierarchicalStateMachine smInstance )
    {

        StateHandle ret = null;
	
        try
        {
            // Every state handler is reached through this call with the machine itself as
            // receiver, so each handler must return a StateHandle or the cast fails.
            ret = (StateHandle) focusState.invoke(smInstance, event);
        }
        catch(IllegalAccessException e)
        {
            // Covers handler methods that cannot be accessed reflectively; ret stays null and null
            // is what the caller receives.
            log.error("failed in callMemberFunction ");
            log.error(e + " " + e.getMessage());
	        Thread.dumpStack();
        }
        catch(InvocationTargetException e)
        {
            // Any exception thrown inside a state handler arrives wrapped here, so it is logged
            // rather than propagated. Thread.dumpStack prints this thread's stack, not the wrapped
            // exception's.
            log.error("failed in callMemberFunction ");
            log.error(e+" "+e.getMessage());
	        Thread.dumpStack();
        }
	
	    return(ret);

    }
    
    /**
     * @return true if we are in full foreground sync mode.
     */
    public boolean inForeground()
    {
        // A new handle is built on each call from the static S_FG method; S_BG and
        // S_PARKED_FOR_MXU below work the same way.
        return( isInState(new StateHandle(S_FG)) );
    }

    /**
     * @return true if we are in background sync mode.
     */
    public boolean inBackground()
    {
        return( isInState(new StateHandle(S_BG)) );
    }
    
    /**
     * @return true if we are parked for MXU.
     */
    public boolean parkedForMxu()
    {
        return( isInState(new StateHandle(S_PARKED_FOR_MXU)) );
    }
    
    // Log unhandled events
    @Override
    protected void smUnhandledEventHook( StateEvent E )
    {
        // Reached for events that no state in the active chain consumed.
        log.warn("Unhandled event %s", E);
    }

    
    /** s_init: start online if already connected, otherwise offline */

    StateHandle s_init( StateEvent event )
    {
	    // Every handler follows this shape: ret starts as eventHandled, cases that act leave it,
	    // and the default replaces it with the parent's handle so the event bubbles up.
	    StateHandle ret = eventHandled;

        switch ( event.event )
        {
        
        case 1 : // initial transition
            // Lets a machine created while a link already exists skip straight into the online
            // subtree.
            if (handler.hsm_query(SynchromeshStates.SyncState.NOW_CONNECTED))
            {
                initialXitionTo(new StateHandle(S_ONLINE));                
            }
            else
            {
                initialXitionTo( new StateHandle(S_OFFLINE));
            }
            break;


        default             :
            // S_INIT's parent is the top state; entry and exit events for it do nothing here.
            ret = new StateHandle(S_TOP);
            break;
        }
	
	    trace( "S_INIT", event );
        return(ret);
    }

    
    /** s_offline */

    StateHandle s_offline( StateEvent event )
    {

    	StateHandle ret = eventHandled;
    
        switch ( event.event )
        {

        // The checks are ordered, and the first match wins. Example: BLE off and disabled gives
        // S_DIS_NO_BLE; BLE on, disabled and holding a white-box address gives S_DISABLED, because
        // disabled is tested before the address. Background suspend needs both the suspend and
        // background flags.
        case 1 : // initial transition

            // BLE off -> S_NO_BLE (or S_DIS_NO_BLE when disabled)
            // disabled -> S_DISABLED
            // have a white-box address -> S_CONNECTING_BASE
            // suspended in background -> S_BG_SUSPEND
            // otherwise S_GET_WB

            if(handler.hsm_query(SynchromeshStates.SyncState.NOW_NO_BLE))
            {
                if (handler.hsm_query(SynchromeshStates.SyncState.NOW_DISABLED))
                {
                    initialXitionTo( new StateHandle(S_DIS_NO_BLE) );
                }
                else
                {
                    initialXitionTo( new StateHandle(S_NO_BLE) );
                }
            }
            else if (handler.hsm_query(SynchromeshStates.SyncState.NOW_DISABLED))
            {
                initialXitionTo( new StateHandle(S_DISABLED) );
            }
            else if (handler.hsm_query(SynchromeshStates.SyncState.NOW_HAVE_WB))
            {
                initialXitionTo( new StateHandle(S_CONNECTING_BASE) );
            }
            else if (handler.hsm_query(SynchromeshStates.SyncState.NOW_IN_BG_SUSPEND) && handler.hsm_query(SynchromeshStates.SyncState.NOW_IN_BACKGROUND))
            {
                initialXitionTo( new StateHandle(S_BG_SUSPEND) );
            }
            else
            {
                initialXitionTo( new StateHandle(S_GET_WB) );
            }
            break;
	    
        // ignore irrelevant events in OFFLINE
        case EV_BG          :
            // EV_BG and EV_FG are consumed here with no action, so any offline substate that
            // passes them up silently drops them.
            break;

        case EV_KILL        :
            // Goes straight to S_DEAD with no disconnect step; S_CONNECTING_BASE overrides this
            // with S_DISCO_TO_DEATH for its substates.
            xitionTo( new StateHandle(S_DEAD) );
  	        break;
  	        
        case EV_BLE_OFF     :
            // if disabled on BLE off goto S_DIS_NO_BLE
            if(handler.hsm_query(SynchromeshStates.SyncState.NOW_DISABLED))
            {
                xitionTo(new StateHandle(S_DIS_NO_BLE));
            } else
	        xitionTo( new StateHandle(S_NO_BLE) );
            break;

        case EV_FG          :

            break;



        default          :
            ret = new StateHandle(S_TOP);
            break;
        }

    trace( "S_OFFLINE", event );
    return(ret);
    }

    // s_get_wb: wait in offline state for a white-box address
    StateHandle s_get_wb( StateEvent event )
    {

        // Parent is S_OFFLINE. Entry asks the helper for a white-box address, and the answer
        // arrives as EV_OK or EV_FAIL.
        StateHandle ret = eventHandled;
    
        switch ( event.event )
        {
        
        case EV_FAIL        :
            // A failed lookup waits in S_CONNECTING_DELAYED, whose EV_DELAY_OVER brings the
            // machine back here for another try.
            xitionTo( new StateHandle(S_CONNECTING_DELAYED) );
            break;
        
        case 2 : // entry
            handler.hsm_start_wb_get();
            break;

        case EV_SYNC        :
        case EV_DIAG        :
            handler.hsm_juggle(event);
            break;

        case EV_DIS         :
            xitionTo(new StateHandle(S_DISABLED));
            break;

        case EV_OK          :
            xitionTo(new StateHandle(S_CONNECTING));
            break;

        case EV_RESET       :
            handler.hsm_juggle(event);
            break;
        case EV_BG     :
            // Any pending delay is stopped before deciding; without suspend the event bubbles to
            // S_OFFLINE, which ignores it.
            handler.hsm_stop_delay();
            if (handler.hsm_query(SynchromeshStates.SyncState.NOW_IN_BG_SUSPEND))
            {
                xitionTo( new StateHandle(S_BG_SUSPEND));
            }
            else
            {
                ret = new StateHandle(S_OFFLINE);
            }
            break;

        default             :
            ret = new StateHandle(S_OFFLINE);
            break;
        }

    trace( "S_GET_WB", event );
    return(ret);
    }

    /** s_no_ble */

    StateHandle s_no_ble( StateEvent event )
    {
        // Parent is S_OFFLINE. Most events are handed to hsm_juggle instead of causing
        // transitions, because nothing can connect until EV_BLE_ON arrives.
        StateHandle ret = eventHandled;

        switch ( event.event )
        {

        case EV_KILL        :
            xitionTo( new StateHandle(S_DEAD) );
        	break;
        
        case EV_SYNC        :
        case EV_ENB         :
        case EV_DIAG        :
        case EV_DISCONNECTED:
        case EV_OK          :
	        // wait until BLE is turned on
            handler.hsm_juggle(event);
            break;

        case EV_CONNECTED   :
            handler.hsm_juggle(event);
	    	break;
        	
        
        case EV_BLE_ON      :
            // BLE restored or turned on
            xitionTo( new StateHandle(S_CONNECTING_DELAYED));
            break;
            
        case EV_FAIL        :
            handler.hsm_juggle(event);
            break;
            
        case 2 : // entry
            // Unlike other entry cases this one also returns the S_OFFLINE handle instead of
            // eventHandled.
            handler.hsm_ble_off();            
            ret = new StateHandle(S_OFFLINE);
            break;


        case EV_RESET       :
            handler.hsm_juggle(event);
            break;
        
        case EV_DIS         :
            // Keeps the no-BLE condition while adding the disabled one; EV_ENB in S_DIS_NO_BLE
            // leads back here.
            xitionTo(new StateHandle(S_DIS_NO_BLE));
            break;
            
        default             :
            ret = new StateHandle(S_OFFLINE);
            break;
        } // switch(event.event)

	    trace("S_NO_BLE", event);
	    return(ret);
    }

    
    //------------------------------------------------------------
    // disconnect, then go to DISABLED

    StateHandle s_discon_for_dis( StateEvent event  )
    {
    	// Parent is S_OFFLINE. Entry starts the disconnect, and only the resulting EV_DISCONNECTED
    	// completes the move to S_DISABLED.
    	StateHandle ret = eventHandled;
    	
    switch (event.event)
        {

        case 2 : // entry
            handler.hsm_start_disconnect();
            break;
             
        case EV_DISCONNECTED:
	        xitionTo(new StateHandle(S_DISABLED));
        	break;

        case EV_ENB         :
            handler.hsm_juggle( event );
            break;

        default             :
            ret = new StateHandle(S_OFFLINE);
            break;
        }

        trace("S_DISCON_FOR_DIS", event);
        return(ret);
    }



    //------------------------------------------------------------
    // disconnect, then go to DEAD

    StateHandle s_disco_to_death( StateEvent event  )
    {
    	
    	// Parent is S_OFFLINE. Entry starts both the disconnect and a timer, so S_DEAD is reached
    	// by whichever of EV_DISCONNECTED or EV_DISCONNECT_TIMEOUT comes first, even if the band
    	// never confirms.
    	StateHandle ret = eventHandled;
    	
        switch (event.event)
        {

        case 2 : // entry
            handler.hsm_start_disconnect();
            handler.hsm_delay_for_disconnect();
            break;

        case EV_DISCONNECT_TIMEOUT  :
        case EV_DISCONNECTED:
	        xitionTo(new StateHandle(S_DEAD));
        	break;

        case EV_ENB         :
            handler.hsm_juggle( event );
            break;
        default             :
            ret = new StateHandle(S_OFFLINE);
            break;
        }

        trace("S_DISCO_TO_DEATH", event);
        return(ret);
    }

/** s_bg_suspend */

        StateHandle s_bg_suspend( StateEvent event )
        {
            // Parent is S_OFFLINE. Entry releases the helper's resources; EV_SYNC and
            // EV_DISCONNECTED are swallowed so nothing reconnects while suspended.
            StateHandle ret = eventHandled;

            switch ( event.event )
            {
            case EV_FG:
                // leave the suspend when coming to the foreground
                xitionTo( new StateHandle(S_OFFLINE));
                break;
                
            case EV_SYNC:
            case EV_DISCONNECTED:
                break;
            case 2 : // entry
                handler.hsm_release_resources();
                break;

            default             :
                ret = new StateHandle(S_OFFLINE);
                break;
            }

            trace( "S_BG_SUSPEND", event );
            return(ret);
        }
    /* s_disabled */

    StateHandle s_disabled( StateEvent event )
    {
        // Parent is S_OFFLINE. Entry and EV_ENB bracket the disabled period with
        // hsm_disabled(true) and hsm_disabled(false).
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
        case 2 : // entry
            handler.hsm_disabled(true);
            break;

        case EV_BLE_OFF		:
            xitionTo( new StateHandle(S_DIS_NO_BLE) );
            break;
            
        case EV_ENB         :
            // The helper is told before the transition, so S_OFFLINE's initial transition, which
            // queries NOW_DISABLED, runs afterwards.
            handler.hsm_disabled(false);
            xitionTo( new StateHandle(S_OFFLINE));
            break;
            
        case EV_CONNECTED   :
            handler.hsm_juggle(event);
            break;

        case EV_KILL        :
            xitionTo( new StateHandle(S_DEAD) );
        	break;

        case EV_SYNC        :
            handler.hsm_juggle(event);
            break;
            
        case EV_RESET       :
            handler.hsm_juggle(event);
            break;
        default             :
            ret = new StateHandle(S_OFFLINE);
            break;
        }

    trace( "S_DISABLED", event );
    return(ret);
    }

    /** s_dis_no_ble */

    StateHandle s_dis_no_ble( StateEvent event )
    {
        // Parent is S_OFFLINE; combines disabled and BLE off. EV_BLE_ON drops to plain S_DISABLED,
        // and EV_ENB drops to plain S_NO_BLE.
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
        case EV_KILL        :
            xitionTo( new StateHandle(S_DEAD) );
            break;

        case EV_BLE_ON      :
	        xitionTo( new StateHandle(S_DISABLED));
            break;
            
        case EV_SYNC        :
        case EV_FAIL:
        case EV_CONNECTED   :
        case EV_OK          :
        case EV_RESET       :
            handler.hsm_juggle(event);
            break;
        case EV_ENB :
	        handler.hsm_disabled(false);
            xitionTo( new StateHandle(S_NO_BLE));
        	break;

        case 2 : // entry
	        // Reached from S_DISABLED on EV_BLE_OFF as well, so hsm_disabled(true) can be called
	        // again on that path.
	        handler.hsm_disabled(true);
	        break;
            
        default             :
            ret = new StateHandle(S_OFFLINE);
            break;
        }

    trace( "S_DIS_NO_BLE", event );
    return(ret);
    }

    /** s_band_unreachable */
    StateHandle s_band_unreachable( StateEvent event )
    {
        // ret starts as the S_TOP handle and only EV_OK sets it to eventHandled; every other
        // event, EV_KILL included, is passed to the top state.
        StateHandle ret = new StateHandle(S_TOP);

        switch ( event.event )
        {
        case EV_OK :
            xitionTo(new StateHandle( S_GET_WB ));
            ret = eventHandled;
            break;
        case EV_KILL:
            xitionTo(new StateHandle( S_DEAD));
            break;
        }

        trace( "S_BAND_UNREACHABLE", event );
        return(ret);
    }
    
    /** s_dead */

    StateHandle s_dead( StateEvent event )
    {
        // Entry calls hsm_die; every other event, including later EV_KILLs, is passed to the top
        // state.
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
        case 2 : // entry
            handler.hsm_die();
            break;
            
        default             :
            ret = new StateHandle(S_TOP);
            break;
        }

        trace( "S_DEAD", event );
        return(ret);
    }
    
    // s_connecting_base: superstate of the connecting states
    StateHandle s_connecting_base( StateEvent event )
    {
        // Parent is S_OFFLINE and parent of S_CONNECTING, S_CONNECTING_DELAYED, S_AUTH and
        // S_WAIT_FOR_BAND_CONFIG_DATA, so the cases here are the shared fallback for the whole
        // connect sequence.
        StateHandle ret = eventHandled;
        
        switch ( event.event )
        {
            case 1 : // initial transition
            // Right after BLE starts, the first attempt waits out the delay; otherwise
            // S_CONNECTING begins connecting at once.
            if (handler.hsm_query(SynchromeshStates.SyncState.BLE_JUST_STARTED))
            {
                initialXitionTo(new StateHandle(S_CONNECTING_DELAYED));
            }
            else
            {
                initialXitionTo(new StateHandle(S_CONNECTING));
            }
            break;

            case EV_BG     :
            if (handler.hsm_query(SynchromeshStates.SyncState.NOW_IN_BG_SUSPEND))
            {
                log.debug("JDX DEBUG connecting base to BG suspend says: start disconnect");
                // In suspend the link is torn down through S_CLEANUP_FOR_BG_SUSPEND before
                // S_BG_SUSPEND is entered; otherwise EV_BG bubbles to S_OFFLINE and is ignored.
                xitionTo(new StateHandle(S_CLEANUP_FOR_BG_SUSPEND));
            }
            else
            {
                ret = new StateHandle(S_OFFLINE);
            }
            break;

            case EV_CONNECTED:
            xitionTo( new StateHandle(S_AUTH));
            break;

            case EV_FAIL :
                // Consumed without a transition; S_AUTH and S_WAIT_FOR_BAND_CONFIG_DATA handle
                // EV_FAIL themselves before it gets here.
                break;

            case EV_KILL        :
            // The connect delay is stopped first so its EV_DELAY_OVER cannot arrive after the
            // machine has moved on to S_DISCO_TO_DEATH.
            handler.hsm_stop_delay();
            xitionTo(new StateHandle(S_DISCO_TO_DEATH));
            break;

            case EV_RESET:
            case EV_SYNC:
            case EV_DIAG:
            handler.hsm_juggle(event);
            break;

            case EV_NEED_DISCONNECT:
            handler.hsm_start_disconnect();
            break;

            case EV_DIS :
            xitionTo(new StateHandle(S_DISCON_FOR_DIS));
            break;

            case EV_DISCONNECTED :
            // Any drop during the connect sequence restarts it through the delay state; from
            // S_CONNECTING_DELAYED itself this targets the same state.
            xitionTo(new StateHandle(S_CONNECTING_DELAYED));
            break;

            default             :
            ret = new StateHandle(S_OFFLINE);
            break;
        }
        String stringState = "S_CONNECTING_BASE";
        trace(stringState, event );
        return(ret);
    }
    
    
    /** s_connecting */
    StateHandle s_connecting( StateEvent event )
    {
        StateHandle ret = eventHandled;


        switch ( event.event )
        {
        case EV_FG:
            // The event is consumed whether or not the condition holds; the disconnect and release
            // happen only outside background suspend and when the helper's generator is not a
            // local emulation.
            if  (!handler.hsm_query(SynchromeshStates.SyncState.NOW_IN_BG_SUSPEND) && !handler.getGen().isLocalEmu())
            {
                handler.hsm_start_disconnect();
                handler.hsm_release_resources();
            }

            break;

        case 3 : // exit
            // Exit runs on every way out of S_CONNECTING, so the connect timeout is cancelled
            // whether the link succeeded, dropped or was abandoned.
            handler.hsm_stop_connect_timeout();
            break;

        case 2 : // entry
            // Order matters here: BLE is kicked before the connect starts.
            handler.hsm_kick_ble();
            handler.hsm_start_connect();
            break;

        default             :
            ret = new StateHandle(S_CONNECTING_BASE);
            break;
        }


        trace("S_CONNECTING", event );
        return ret;
    }
    
     /** s_connecting_delayed */
    StateHandle s_connecting_delayed( StateEvent event )
    {
        // Unlike the other handlers, trace runs before the event is handled, and each branch
        // returns directly.
        trace("S_CONNECTING_DELAYED", event);

        if( event.event == 2) // entry
        {

            // The delay later posts EV_DELAY_OVER, which is answered below.
            handler.hsm_delay_for_connect();
            return eventHandled;
        }
        else if (event.event == EV_DELAY_OVER)
        {
            xitionTo(new StateHandle(S_GET_WB));
            return eventHandled;
        }

        else if (event.event == EV_KILL )
        {
            // This state has no exit case, so each path that leaves early stops the delay itself;
            // EV_KILL here goes to S_DEAD directly, overriding the base's S_DISCO_TO_DEATH.
            handler.hsm_stop_delay();
            xitionTo(new StateHandle(S_DEAD));
            return eventHandled;
        
        }
        else if ( event.event == EV_FG )
            {
                // Coming to the foreground cuts the wait short and restarts the address lookup at
                // once.
                handler.hsm_stop_delay();
                xitionTo( new StateHandle( S_GET_WB ));
                return eventHandled;
            }
        else
            {
                return new StateHandle( S_CONNECTING_BASE );
            }
    }

    
    /** s_auth */

    StateHandle s_auth( StateEvent event  )
    {
        // Parent is S_CONNECTING_BASE; the outcome of authentication decides between normal
        // online, waiting for band config and the two parked states.
        StateHandle ret = eventHandled;

        switch (event.event)
        {
        
        case EV_AUTH_OK:
            xitionTo(new StateHandle( S_WAIT_FOR_BAND_CONFIG_DATA));
	
            break;

        case EV_BSL_CONNECTED:
            xitionTo(new StateHandle(S_PARKED_FOR_DFU));

            break;
	    
        case EV_BSL_UNEXPECTED :
             xitionTo(new StateHandle(S_PARKED_FOR_MXU));
             break;
             
        case EV_OK     :
            // EV_OK skips S_WAIT_FOR_BAND_CONFIG_DATA and goes online directly, whereas EV_AUTH_OK
            // goes through it.
            xitionTo(new StateHandle(S_ONLINE));
            break;

        case EV_DISCONNECTED:
            xitionTo(new StateHandle(S_CONNECTING_DELAYED));
            break;

        // disconnect on failure while authenticating
        case EV_FAIL:
            // Only the disconnect starts here; the state changes when the resulting
            // EV_DISCONNECTED moves to S_CONNECTING_DELAYED.
            handler.hsm_start_disconnect();
        break;

        default             :
            ret = new StateHandle(S_CONNECTING_BASE);
            break;
        }
        
        trace("S_AUTH", event);
        return(ret);
    }

    // s_wait_for_band_config_data -- on entry, wait for the band config data
    StateHandle s_wait_for_band_config_data(StateEvent event)
    {

        // Parent is S_CONNECTING_BASE; entry asks the helper for the band config, and EV_OK then
        // goes online. The other cases mirror S_AUTH.
        StateHandle ret = eventHandled;

        switch (event.event)
        {

            case 2: // entry
                handler.hsm_wait_band_config();
                break;

            case EV_OK:
                xitionTo(new StateHandle(S_ONLINE));
                break;

            case EV_BSL_CONNECTED:
                xitionTo(new StateHandle(S_PARKED_FOR_DFU));
                break;

            case EV_BSL_UNEXPECTED:
                xitionTo(new StateHandle(S_PARKED_FOR_MXU));
                break;

            case EV_DISCONNECTED:
                xitionTo(new StateHandle(S_CONNECTING_DELAYED));
                break;

            // disconnect on failure while waiting
            case EV_FAIL:
                handler.hsm_start_disconnect();
                break;

            default:
                ret = new StateHandle(S_CONNECTING_BASE);
                break;
        }

        trace("S_WAIT_FOR_BAND_CONFIG_DATA", event);
        return(ret);
    }


    /* s_online */

    StateHandle s_online( StateEvent event )
    {
        // Parent is S_TOP. S_FG, S_BG and the parked states sit under it, so the cases here catch
        // link loss, kill and DFU requests for all of them.
        StateHandle ret = eventHandled;

        switch (event.event)
        {

            case 1 : // initial transition
            // Picks the FG or BG subtree from the helper's current foreground flag when the online
            // subtree is entered.
            if (handler.hsm_query(SynchromeshStates.SyncState.NOW_IN_FOREGROUND))
            {
                initialXitionTo( new StateHandle(S_FG));
            }
            else
             {
                 initialXitionTo( new StateHandle(S_BG));
             }
            break;

            case 2 : // entry
            handler.hsm_online();
            // After hsm_online, a background entry asks for a sync if new data is available; a
            // foreground entry does not.
            if (handler.hsm_query(SynchromeshStates.SyncState.NOW_IN_BACKGROUND))
            {
                handler.hsm_post_sync_if_new_data_avail();
            }
            break;

            case EV_BG:
            // Reached when a substate passes EV_BG up, for example from S_BG_SYNC, which then
            // re-targets S_BG.
            xitionTo( new StateHandle(S_BG) );
            break;
            
            case EV_FG:
            xitionTo( new StateHandle(S_FG) );
            break;

            case EV_BLE_OFF     :
            // Moves to S_NO_BLE with no disconnect step.
            xitionTo( new StateHandle(S_NO_BLE) );
            break;

            case EV_DISCONNECTED:
            xitionTo( new StateHandle( S_CONNECTING_DELAYED));
            break;
        
            case EV_KILL        :
            // Unlike S_OFFLINE, kill while online goes through the disconnect-then-die state.
            xitionTo(new StateHandle(S_DISCO_TO_DEATH));
            break;

            case EV_NEED_DISCONNECT:
            handler.hsm_start_disconnect();
            break;
         
            case EV_START_DFU   :
            xitionTo(new StateHandle(S_PARKED_FOR_DFU));
            break;

            case EV_SET_ADVERTISED_NAME :
            handler.hsm_set_advertised_name(  );
            break;

            default             :
            ret = new StateHandle(S_TOP);
            break;
        }

        trace("S_ONLINE", event);
        return(ret);
    }

    
    /** 
     * s_parked_for_dfu in state S_ONLINE - very limited functionality here...
     */

    StateHandle s_parked_for_dfu( StateEvent event )
    {
        // Parent is S_ONLINE, but most events are swallowed here so the link stays untouched while
        // parked.
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
            case   2 : // entry
                handler.hsm_parked_for_dfu();
                break;

            case EV_FIRMWARE_OK:
                // end the DFU parking state
                xitionTo( new StateHandle( S_CONNECTING_DELAYED));
                break;

            case   EV_BG     :
            case   EV_FG     :
                // These cases return directly, so trace is not called for them.
                return eventHandled;

                // consume it - do not actually ever entertain the notion of disabled
            case EV_ENB         :
            case EV_DIS         :
                return eventHandled;

            case EV_FAIL        :
                // The state changes only when the resulting EV_DISCONNECTED arrives.
                handler.hsm_start_disconnect();
                break;

            case EV_DISCONNECTED     :
            xitionTo(new StateHandle(S_CONNECTING_DELAYED));
            break;

            case EV_FIRMWARE_FULL:

            case EV_FIRMWARE_EMPTY:
            break;

            default                :
            // consume all user events
            if ( event.event >= 5)
            {
                break;
            }
            else
            {
                ret = new StateHandle( S_ONLINE );
            }
            break;
        }

        trace( "S_PARKED_FOR_DFU", event );
        return(ret);
    }

    /** s_parked_for_mxu -- park here while the band is in MXU mode */

    StateHandle s_parked_for_mxu( StateEvent event )
    {
        // Parent is S_ONLINE. Only EV_BG and EV_FG are swallowed; everything else, EV_KILL and
        // EV_DISCONNECTED included, falls through to S_ONLINE's handling.
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
            case EV_BG:
            case EV_FG:
            break;

            case EV_FIRMWARE_FULL:
            // A full-firmware report moves the band on to the DFU parking state.
            xitionTo( new StateHandle(S_PARKED_FOR_DFU) );
            break;

            default             :
            ret = new StateHandle( S_ONLINE );
            break;
        }

    trace( "S_PARKED_FOR_MXU", event );
    return(ret);
    }

/** s_fg */

    StateHandle s_fg( StateEvent event )
    {
        // Parent is S_ONLINE and parent of the parameter, sync, diag and reset states, so its
        // cases cover all of the foreground subtree.
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
            case 1 : // initial transition
            // Every foreground entry starts by setting the connection parameters, and syncing
            // begins only after EV_CONNECTION_PARAMETERS_SET.
            initialXitionTo( new StateHandle(S_FG_PARAMETERS) );
            break;

            case 2 : // entry
            // A repeated EV_FG while already foreground reruns hsm_foreground without any
            // transition.
            case EV_FG:
            handler.hsm_foreground();
            break;

            case EV_BG:
            xitionTo( new StateHandle(S_BG) );
            break;

            case EV_DIAG:
            xitionTo( new StateHandle(S_DIAG) );
            break;

            case EV_DIS:
            xitionTo( new StateHandle(S_DISCON_FOR_DIS) );
            break;

            case EV_RESET:
            xitionTo( new StateHandle(S_RESETTING) );
            break;

            case EV_SET_SYNC_ME_PING_INTERVAL:
            handler.hsm_set_foreground_sync_interval();
            break;

            default             :
            ret = new StateHandle(S_ONLINE);
            break;
        }

        trace( "S_FG", event );
        return(ret);
    }

/** s_bg */

    StateHandle s_bg( StateEvent event )
    {
        // Parent is S_ONLINE; the background counterpart of S_FG.
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
            case 1 : // initial transition
            // With suspend requested, the background subtree only disconnects and then moves to
            // S_BG_SUSPEND in the offline subtree.
            if (handler.hsm_query(SynchromeshStates.SyncState.NOW_IN_BG_SUSPEND))
            {
                initialXitionTo( new StateHandle(S_DISCON_FOR_BG_SUSPEND) );
            }
            else
            {
                initialXitionTo( new StateHandle(S_BG_PARAMETERS) );
            }
            break;

            case EV_FG: xitionTo( new StateHandle(S_FG) );
            break;

            case 2 : // entry
            handler.hsm_background();
            break;

            case EV_DIS:
            xitionTo( new StateHandle(S_DISCON_FOR_DIS) );
            break;

            case EV_SET_SYNC_ME_PING_INTERVAL:
            handler.hsm_set_background_sync_interval();
            break;
            default             :
            ret = new StateHandle(S_ONLINE);
            break;
        }

        trace( "S_BG", event );
        return(ret);
    }
    
    /**
     * Parent is S_BG. Entry requests a connection interval, and the helper's
     * EV_CONNECTION_PARAMETERS_SET then lets syncing start.
     */
    StateHandle s_bg_parameters( StateEvent event )
    {
        StateHandle ret = eventHandled;
        switch ( event.event )
        {

            case EV_CONNECTION_PARAMETERS_SET:
                xitionTo( new StateHandle(S_BG_SYNC) );

                break;

            case EV_SYNC:
            {
                // Sync requests that arrive before the parameters are set go to hsm_juggle instead
                // of starting a sync.
                handler.hsm_juggle(event);
 
            }
            break;
            

            case 2 : // entry
                // Full firmware needs the fastest interval; otherwise the background interval is
                // used.
                if (handler.hsm_query(SynchromeshStates.SyncState.FW_FULL))
                {
                    handler.hsm_connection_interval(SynchromeshStates.SpeedMode.IFASTER_THAN_FAST);
                }
                else
                {
                    handler.hsm_connection_interval(SynchromeshStates.SpeedMode.IBG);
                }
            break;


            default             :
            ret = new StateHandle(S_BG);
            break;
        } // switch(event.event)

    String stringState = "S_BG_PARAMETERS";
    trace(stringState, event);
    return(ret);
    }
    
    /**
     * Parent is S_BG; runs background syncs and hands off to the download state while firmware is
     * full.
     */
    StateHandle s_bg_sync( StateEvent event )
    {
        StateHandle ret = eventHandled;
        switch ( event.event )
        {
            case 1 : // initial transition
            if (handler.hsm_query(SynchromeshStates.SyncState.FW_FULL))
            {
               initialXitionTo(new StateHandle(S_BG_SYNC_AND_FW_DOWNLOAD));
            }
            else
            {
               // With no firmware pending, the initial event is passed to S_BG instead of choosing
               // a substate.
               ret = new StateHandle(S_BG);
            }
            break;
        
            case EV_FIRMWARE_FULL:
              {
                  xitionTo( new StateHandle(S_BG_SYNC_AND_FW_DOWNLOAD) );
                  break;
              }

            case EV_FIRMWARE_EMPTY:
            case EV_SYNC_FAIL:
            case EV_OK:
            // These outcomes return directly and so are not traced.
            return eventHandled;
            
            case EV_SYNC:
            handler.hsm_sync(SynchromeshStates.PowerMode.BG);
            break;

            default             :
            ret = new StateHandle(S_BG);
            break;
        }

        String stringState = "S_BG_SYNC";
        trace(stringState, event);
        return(ret);
    }

    /**
     * Parent is S_BG_SYNC, so EV_SYNC still reaches hsm_sync(BG) there while a download is
     * running.
     */
    StateHandle s_bg_sync_and_fw_download( StateEvent event )
    {
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
            case EV_FIRMWARE_EMPTY:
                // Returning to S_BG_PARAMETERS reruns its entry, which now sees FW_FULL as
                // currently reported and can choose IBG again.
                xitionTo( new StateHandle(S_BG_PARAMETERS) );
        break;
            case EV_FIRMWARE_FULL:
            // Entry and each later EV_FIRMWARE_FULL each call hsm_download_some_fw, and this
            // repeats until EV_FIRMWARE_EMPTY arrives.
            handler.hsm_download_some_fw();
            break;
            case 2 : // entry
            handler.hsm_download_some_fw();
            break;

            default             :
            ret = new StateHandle( S_BG_SYNC );
            break;
        }

        String str = "S_BG_SYNC_AND_FW_DOWNLOAD";
        trace(str, event);
        return(ret);
    }

    /**
     * Parent is S_BG: the online-side path into suspend, chosen by S_BG's initial transition.
     */
    StateHandle s_discon_for_bg_suspend( StateEvent event )
    {
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
            case 2 : // entry
            handler.hsm_start_disconnect();
            break;

            case EV_DISCONNECTED:
            // Leaves the online subtree for S_BG_SUSPEND, whose parent is S_OFFLINE.
            xitionTo( new StateHandle( S_BG_SUSPEND) );
            break;
            case EV_FG:
            // Coming to the foreground before the disconnect completes abandons the suspend and
            // reconnects through the delay state.
            xitionTo( new StateHandle( S_CONNECTING_DELAYED) );
            break;

            default             :
            ret = new StateHandle( S_BG );
            break;
        }

        trace("S_DISCON_FOR_BG_SUSPEND", event);
        return(ret);
    }

    /**
     * Same steps as S_DISCON_FOR_BG_SUSPEND, but its parent is S_OFFLINE because it is reached
     * from S_CONNECTING_BASE, before the link is online.
     */
    StateHandle s_cleanup_for_bg_suspend( StateEvent event )
    {
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
            case 2 : // entry
            handler.hsm_start_disconnect();
            break;

            case EV_DISCONNECTED:
            xitionTo( new StateHandle( S_BG_SUSPEND) );
            break;
            case EV_FG:
            xitionTo( new StateHandle( S_CONNECTING_DELAYED) );
            break;

            default             :
            ret = new StateHandle( S_OFFLINE );
            break;
        }

        trace("S_CLEANUP_FOR_BG_SUSPEND", event);
        return(ret);
    }

    /**
     * Parent is S_FG; picks the foreground connection interval on entry and the sync state once
     * the helper confirms it.
     */
    StateHandle s_fg_parameters( StateEvent event )
    {
        StateHandle ret = eventHandled;

        switch ( event.event )
        {

            case EV_CONNECTION_PARAMETERS_SET:

                if(handler.hsm_query(SynchromeshStates.SyncState.NOW_BIGFAST))
                {
                    // NOW_BIGFAST is read again here, not remembered from entry, so the flag as it
                    // is on EV_CONNECTION_PARAMETERS_SET decides the sync state.
                    xitionTo( new StateHandle(S_FG_BIGFAST_SYNC));
                }
                else
                    xitionTo( new StateHandle(S_FG_SYNC) );

                break;

            case EV_SYNC:
                // Consumed either way; a sync request is passed to hsm_juggle only once NOW_INITED
                // is set.
                if (handler.hsm_query(SynchromeshStates.SyncState.NOW_INITED))
                {
                handler.hsm_juggle(event);
                }

                return eventHandled;

            case 2 : // entry

            // Bigfast wins over firmware: bigfast gives IFAST; else firmware not full gives IFG;
            // else IFASTER_THAN_FAST. Example: not bigfast and FW_FULL set gives
            // IFASTER_THAN_FAST.
            if (handler.hsm_query(SynchromeshStates.SyncState.NOW_BIGFAST))
            {
                handler.hsm_connection_interval(SynchromeshStates.SpeedMode.IFAST);
            }
            else if(! handler.hsm_query(SynchromeshStates.SyncState.FW_FULL))
            {
                handler.hsm_connection_interval(SynchromeshStates.SpeedMode.IFG);
            }
            else
            {
                handler.hsm_connection_interval(SynchromeshStates.SpeedMode.IFASTER_THAN_FAST);
            }

            break;


            default             :
                ret = new StateHandle( S_FG );
                break;
                } // switch(event.event)

                String stringState = "S_FG_PARAMETERS";
                trace(stringState, event);
                return(ret);
        }

    /**
     * Parent is S_FG; syncs in BIGFAST power mode and retries on failure rather than ignoring it
     * as S_FG_SYNC does.
     */
    StateHandle s_fg_bigfast_sync( StateEvent event )
    {
        StateHandle ret = eventHandled;

        switch ( event.event )
        {
            case EV_SYNC:
            handler.hsm_sync(SynchromeshStates.PowerMode.BIGFAST);
            break;

            case EV_SYNC_FAIL   :
            handler.hsm_retry_bigfast_sync();
            break;

            case EV_FIRMWARE_FULL:
                // Full firmware is handed to hsm_juggle here rather than starting a download as
                // S_FG_SYNC does.
                handler.hsm_juggle(event);
                break;

            case EV_FIRMWARE_EMPTY:
                return eventHandled;

            case EV_OK:
                // Going back to S_FG_PARAMETERS reruns its entry, so the interval and the next
                // sync state follow the current NOW_BIGFAST flag.
                xitionTo(new StateHandle(S_FG_PARAMETERS));
                break;
            default             :
                ret = new StateHandle(S_FG);
                break;
        } // switch(event.event)

        String stringState = "S_FG_BIGFAST_SYNC";
        trace(stringState, event);
        return(ret);
    }
    
    //------------------------------------------------------------
    // s_fg_sync
    StateHandle s_fg_sync( StateEvent event )
    {
        // Parent is S_FG; the foreground counterpart of S_BG_SYNC.
        StateHandle ret = eventHandled;
        switch( event.event )
        {
            case EV_SYNC:
            {
                handler.hsm_sync(SynchromeshStates.PowerMode.FG);
            }
            break;

            case EV_SYNC_FAIL:
            return eventHandled;

            // full firmware kicks off the FW download
            case EV_FIRMWARE_FULL:
            xitionTo( new StateHandle(S_FG_SYNC_AND_FW_DOWNLOAD) );
            break;
            case 1 : // initial transition
              if (handler.hsm_query(SynchromeshStates.SyncState.FW_FULL))
                {
                    initialXitionTo(new StateHandle(S_FG_SYNC_AND_FW_DOWNLOAD));
                }
              else
                {
                    // With no firmware pending, the initial event is passed to S_FG instead of
                    // choosing a substate.
                    ret = new StateHandle(S_FG);
                }
              break;

            case EV_FIRMWARE_EMPTY:
                case EV_OK:
                break;


            default             :
            {
                ret = new StateHandle(S_FG);
            }
            break;
        }
        
        String str = "S_FG_SYNC";
        trace(str, event);
        return(ret);
    }


    /**
     * Parent is S_FG_SYNC; mirrors S_BG_SYNC_AND_FW_DOWNLOAD but returns to S_FG_PARAMETERS, whose
     * entry recomputes the interval once EV_FIRMWARE_EMPTY arrives.
     */
    StateHandle s_fg_sync_and_fw_download( StateEvent event )
    {
        StateHandle ret = eventHandled;
        switch( event.event )
        {
            case EV_FIRMWARE_EMPTY:
                xitionTo( new StateHandle(S_FG_PARAMETERS) );
        break;

            case EV_FIRMWARE_FULL:
                handler.hsm_download_some_fw();
                break;

            case 2 : // entry
                handler.hsm_download_some_fw();
            break;
            
            default             :
            ret = new StateHandle( S_FG_SYNC );
            break;
        }
        
        String str = "S_FG_SYNC_AND_FW_DOWNLOAD";
        trace(str, event);
        return(ret);
    }

    /** s_diag - diagnostic mode */
    StateHandle s_diag( StateEvent event )
    {
        // Parent is S_FG. BLE off, disable, kill and reset go to hsm_juggle here, so they reach
        // neither S_FG's nor S_ONLINE's transitions while in diagnostic mode.
        StateHandle ret = eventHandled;
	
        switch (event.event)
        {

        case EV_BLE_OFF     :
        case EV_DIS:
	        handler.hsm_juggle(event);
	        break;
        case EV_KILL        :
            handler.hsm_juggle( event );
            break;
            
        case 2 : // entry
            handler.hsm_enter_diag();
            break;
            
        case 3 : // exit
            // Exit runs on every way out, including EV_OK below and EV_BG passed up to S_FG, so
            // hsm_exit_diag always pairs with hsm_enter_diag.
            handler.hsm_exit_diag();
            break;

        case EV_RESET   :    
            handler.hsm_juggle(event);
            break;

        // leave diagnostic mode
        case EV_OK :
            if (handler.hsm_query(SynchromeshStates.SyncState.NOW_IN_FOREGROUND))
            {
                // Returns to whichever subtree matches the current foreground flag, not always to
                // S_FG.
                xitionTo(new StateHandle(S_FG));
            }
            else
            {
                xitionTo(new StateHandle(S_BG));
            }
            break;

        default             :
            ret = new StateHandle(S_FG);
            break;
        }

        trace("S_DIAG", event);
        return(ret);
    }
    

    /** s_resetting -- reset the band */
    StateHandle s_resetting( StateEvent event )
    {
        // Parent is S_FG. Entry starts the band reset, and EV_OK means the reset is done and a
        // reconnect should follow.
        StateHandle ret = eventHandled;
        
        switch (event.event)
        {
        case 2 : // entry
            handler.hsm_band_reset();
            break;

        case EV_OK		    :
        	// wait for reconnect
        	xitionTo( new StateHandle(S_CONNECTING_DELAYED));
        	break;
        case EV_KILL		:
        	// Kill during a reset goes to S_DEAD directly, skipping S_ONLINE's disconnect-first
        	// path.
        	xitionTo( new StateHandle(S_DEAD));
            break;
      
        // consume all user events
        default: 
        // As in S_PARKED_FOR_DFU, every code from 5 up is swallowed; lower codes such as exit are
        // passed to S_FG.
        if ( event.event >= 5)
	        {
	        break;
	        }
        else
	        {
		        ret = new StateHandle( S_FG );
	        }
        }

        trace("S_RESETTING", event);
        return(ret);
    }

    /**
     * Called with the state's name and the event at the end of most handlers, and first in
     * S_CONNECTING_DELAYED; the body does nothing.
     */
    private void trace(String state, StateEvent event)
    {
    }
    
}   //  end Hand class
