package com.telnonex.core.events;

import com.telnonex.logging.BackgroundQueue;

import java.util.ArrayList;

/**
 * Used to notify observers of internal events which may potentially be lengthy in
 * duration. This should be used for world-wide broadcast such as when the app has fallen to
 * the background.
 */
public class EventBus {
    private static EventBus singleton;
    private final ArrayList<BroadcastListener> list = new ArrayList<BroadcastListener>();
    private final Object LOCK = new Object();
    /** A single thread that broadcasts all notifications in succession. Fast serialized notifications may slow
     * down the rate of notifications, but listeners always receive events in the order they were sent. */
    private final BackgroundQueue broadcastThread = new BackgroundQueue(false, 100, null) {
        // Every deposited item is a Message, so this cast holds.
        @Override protected void process(Object bundle, int size) {
            Message m = (Message)bundle;
            ArrayList<BroadcastListener> listeners;
            // The list is copied under the lock, so listeners may subscribe or unsubscribe during
            // a callback. Long callbacks also never hold the lock.
            synchronized (LOCK) {
                listeners = new ArrayList<BroadcastListener>(list);
            }
    
            for (BroadcastListener l : listeners) l.broadcastEvent(m.event, m.extra);
        }
    };
    
    public static EventBus get() {
        if (singleton == null) 
            synchronized(EventBus.class) {
                if (singleton == null) singleton = new EventBus();
            }
        return singleton;
    }
    
    /**
     * Stops the queue and drops all listeners. The next get() builds a fresh bus, so listeners
     * must subscribe again.
     */
    public static void destroy() {
        if (singleton != null) {
            singleton.broadcastThread.stopConsuming();
            synchronized (singleton.LOCK) {
                singleton.list.clear();
            }
        }
        singleton = null;
    }
    
    /**
     * Adds a new listener for messages. If the listener is already set up again, 
     * duplicate entries are not added.
     * @param l The listener to add
     */
    public void subscribe(BroadcastListener l) { synchronized (LOCK) { if (!list.contains(l)) list.add(l); } }
    
    /**
     * Removes a listener for broadcast messages. If the listener was not already set up, 
     * no error occurs.
     * @param l The listener to remove
     */
    public void unsubscribe(BroadcastListener l) { synchronized (LOCK) { list.remove(l); } }
    
    /**
     * Notification of a new event.
     * Listeners get events in the order they are sent as long as all clients are observing before the first event is 
     * transmitted.
     */
    public void transmit(AppEvent e) { broadcastThread.deposit(new Message(e)); }
        
    /**
     * Notification of a new event.
     * Listeners get events in the order they are sent as long as all clients are observing before the first event is 
     * transmitted.
     */
    public void transmit(AppEvent e,Object o) { broadcastThread.deposit(new Message(e, o)); }
    
    private EventBus() {}
    
    /**
     * The one-argument constructor leaves extra null, and listeners receive it as null.
     */
    private class Message {
        private Object extra;
        private final AppEvent event;
        
        private Message(AppEvent event,Object extra) {
            this.event = event;
            this.extra = extra;
        }

        private Message(AppEvent event) { this.event = event; }
    }
}
