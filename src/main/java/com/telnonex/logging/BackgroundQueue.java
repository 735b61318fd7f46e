package com.telnonex.logging;

/**
 *  A class to provide a background thread that will "do something" with messages placed
 * in its queue.
 *
 */
public abstract class BackgroundQueue extends Thread {
	
	/**
	 * Token placed in the queue so a producer can wait until everything deposited before it has
	 * been processed.
	 */
	public class DoneSignal {
		private boolean done;

		private DoneSignal() {
		}
		
		/**
		 * marks this DoneSignal as notifying the controlling thread 
		 * that its job is done
		 */
		private synchronized void notifyDone() {
			done = true;
			notifyAll();
		}

		/**
		 * Waits in 1-second slices and re-checks done. Interrupts are swallowed, so this returns
		 * only after notifyDone.
		 */
		public void blockUntilDone() {
			synchronized (this) {
				while (!done) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
						// ignore exception
					}
				}
			}
		}
	}
	
	private boolean stopped = false;
	/**
	 * Marker that only wakes the consumer; deposit never adds it to the queue.
	 */
	private final static Object FLUSH = new Object();
	private final Object[] offloadBuffer;
	private final RingQueue workQueue; // hither is pulled the work-to-be-done
	private final int timeDelay;       // number of milliseconds to wait on timeout of thread before going around again
	
	/**
	 * Create an instance to consume the entire queue of objects when the consumer wakes up,
	 * or a single object at a time if no offload buffer is given.
	 * @param isGrowable If the queue itself is willing to extend its bounds
	 * @param size the initial size of the queue
	 * @param offloadBuffer the buffer to be filled from the queue elements waiting to be processed, or null.
	 */
	public BackgroundQueue(boolean isGrowable, int size, Object offloadBuffer[]) {
		this(isGrowable, size, offloadBuffer, 0);
	}

	/**
	 * Create an instance to consume the entire queue of objects when the consumer wakes up,
	 * or a single object at a time if no offload buffer is given.
	 * @param isGrowable If the queue itself is willing to extend its bounds
	 * @param size the initial size of the queue
	 * @param offloadBuffer the buffer to be filled from the queue elements waiting to be processed, or null.
	 * @param timeDelay the number of milliseconds to wait on timeout of the background thread
	 */
	public BackgroundQueue(boolean isGrowable, int size, Object[] offloadBuffer, int timeDelay) {
		workQueue = new RingQueue(isGrowable, size);
		this.offloadBuffer = offloadBuffer;
		// Negative delays become 0. wait(0) has no timeout, so with 0 the consumer sleeps until
		// notified.
		this.timeDelay = timeDelay < 0 ? 0 : timeDelay;
		// The consumer thread starts here, before any subclass constructor body has run.
		this.start();
	}
	
	/**
	 * Put an object in the queue for later processing.
	 * @param task the object to be put
	 */
	public final void deposit(Object task) {
		
		synchronized(workQueue) {
			// Once stopped, deposits are dropped silently; a DoneSignal is marked done so its waiter
			// goes on.
			if (stopped == true) {
				if (task instanceof DoneSignal) {
					((DoneSignal) task).notifyDone();
				}
				return;
			}
			if (task != FLUSH) {
				workQueue.add(task);
			}
			// A DoneSignal always wakes the consumer so its waiter is not held up by the timeout.
			if (task == FLUSH || task instanceof DoneSignal) {
				workQueue.notify();
			} else if (timeDelay == 0) {
				// With no timeout the consumer would never wake on its own, so every deposit must
				// notify.
				workQueue.notify();
			}
		}
	}
		
	/**
	 * Wake the consumer so that it doesn't wait for the timeout to come and go.
	 */
	public final void flush() {
		synchronized (workQueue) {
			workQueue.notify();
		}
	}
	
	/**
	 * Flush the queue and create a semaphore object the producer can use to wait for the task to finish.
	 * This should be used when the producer needs the stored objects to be processed in a synchronous manner.
	 * @return A done signal object to wait on if necessary.
	 */
	public final DoneSignal flushAndNotify() {
		DoneSignal done = new DoneSignal();
		deposit(done);
		return done;
	}
	
	/**
	 * The loop ends after its current round. Items still queued are not processed, and cleanUp is
	 * called on the queue.
	 */
	public final void stopConsuming() {
		synchronized (workQueue) {
			stopped = true;
			workQueue.notify();
		}
	}
	
	/**
	 * Run the queue. Won't be called by anyone but the system.
	 */
	public final void run() {
		
		Object work = null;		// the work unit or the work array 
		
		while (!stopped) {
			
			int nOffloads = 0;	        // number of work units in the work array
			
			synchronized (workQueue) {
				// Waits only when empty. A notify that arrived while the consumer was busy is not
				// needed, because the queue is checked first.
				if (!workQueue.hasMoreItems()) {
					try {
						workQueue.wait(timeDelay);		// wait until there's work to do 
					} catch (InterruptedException e) {
						// don't care ... just go around
					}
				}
				if (workQueue.hasMoreItems()) {
					if (offloadBuffer != null) {
						// Drains the whole queue into offloadBuffer in one step and returns the
						// count.
						nOffloads = workQueue.getAll(offloadBuffer);
						work = offloadBuffer;
					} else {
						work = workQueue.getNext();
						nOffloads = 1;
					}
				}
			}
			
			// do the actual work after releasing the queue.
			
			if (offloadBuffer == null) {
				if (nOffloads == 0) {
					// nothing was taken from the queue this round
				} else if (work instanceof DoneSignal) {
					DoneSignal doneSignal = (DoneSignal)work;
					doneSignal.notifyDone();
				} else {
					process(work, 1);
				}
			} else {
				// if there are any DoneSignal entries in the array, the part
				// before each one is processed first and the rest shifted down.
				for (int i = 0; i < nOffloads; i++) {
					if (offloadBuffer[i] instanceof DoneSignal) {
						process(work, i);
						((DoneSignal) offloadBuffer[i]).notifyDone();
						i++;
						// i now counts the entries consumed, including the signal.
						nOffloads -= i;
						if (nOffloads > 0) {
							System.arraycopy(offloadBuffer, i, offloadBuffer, 0, nOffloads);
						}
						i = -1; // restart the scan at the front of the shifted buffer
					}
				}
				if (nOffloads > 0) {
					// and do the rest.
					process(work, nOffloads);
				}
			}
		}	
		
		workQueue.cleanUp();
	}
	
	/**
	 * Process the work for the background queue. The info parameter will point to either a single work unit 
	 * or an array of work units depending on when offloading was set and what work units were present at the time
	 * of the process() call.
	 * @param info an array of workunits to be processed 
	 * @param numUnits the number of work units to be processed in the info array.
	 */
	protected abstract void process(Object info, int numUnits);
}
