/*
 * Lists the kinds of event that EventBus.transmit hands to each subscribed BroadcastListener, in
 * the order they were sent and with an optional extra object. Receivers compare the constant to
 * choose what to do.
 */
package com.telnonex.core.events;

/**
 * An enumeration of the possible broadcast events.
 * 
 */
public enum AppEvent {
    TIMED_RECORDING_CALIBRATED,
    USER_RESET_CALIBRATION,
    APP_IN_FOREGROUND,                                                            
    APP_IN_BACKGROUND,                                                            
    IN_PROGRESS_RECORDING_START,                                                  
    IN_PROGRESS_RECORDING_STOP,   
    GLOBAL_CONFIG_CHANGE,         
    TERMINATING,                 
    TODAYS_CUMULATIVE_TOTALS_HAVE_CHANGED,             
    NEW_GENERATOR_IMPORTED,
    // Exportable data is now available
    EXPORTABLE_DATA_AVAILABLE
}
