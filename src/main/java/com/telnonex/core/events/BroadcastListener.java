package com.telnonex.core.events;

/**
 * Listeners are called from the bus's broadcast queue one event at a time, not on the transmitting
 * thread.
 */
public interface BroadcastListener {
    /**
     * Called for every event broadcast through the event bus.
     * 
     * @param event
     *          Broadcast event
     * @param extra
     *          Optional extra object (see
     *          {@link EventBus#transmit(AppEvent,Object)})
     */
    public void broadcastEvent(AppEvent event, Object extra);
}
