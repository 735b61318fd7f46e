package com.telnonex.core.threads;

public class StoppableThread extends Thread {
    /**
     * A sticky flag. Unlike the interrupt status, catching InterruptedException does not clear it,
     * so check() keeps failing.
     */
    private volatile boolean shouldStop;
    
    public StoppableThread() { super(); }
    public StoppableThread(Runnable r) { super(r); }

    @Override public void interrupt() {
        shouldStop = true;
        super.interrupt();
    }
    
    /**
     * Throws an exception if this thread should stop, otherwise returns immediately.
     * @throws InterruptedException if this thread should quit.
     */
    public void check() throws InterruptedException {
        if (shouldStop) {
            // Restores the interrupt status, which a caught InterruptedException may have cleared,
            // so later blocking calls abort too.
            super.interrupt();
            throw new InterruptedException();
        }
    }
    
    public boolean shouldStop() {
        if (shouldStop) super.interrupt();
        return shouldStop;
    }
    
    public static void checkCurrentThread() throws InterruptedException {
        Thread ct = Thread.currentThread();
        if (ct instanceof StoppableThread) ((StoppableThread)ct).check();
        else if (ct.isInterrupted()) throw new InterruptedException(); // throw for regular threads as well
    }
}
