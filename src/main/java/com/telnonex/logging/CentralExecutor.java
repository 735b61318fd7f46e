/*
 * Wraps an ExecutorService and hands every Future from submit and schedule to a BackgroundQueue
 * consumer thread. That thread waits on each Future in turn, so task failures get logged instead
 * of being lost. submitAndBlock waits on the calling thread instead. shutdown stops the executor
 * and the consumer from a separate thread. shutdownNow also cancels the Future being waited on and
 * any that reach the consumer after it.
 */
package com.telnonex.logging;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  Central asynchronous executor.
 *
 */
public class CentralExecutor
{
	private static final Logger2 log = Logger2.getLogger(CentralExecutor.class, "FullpowerExecutor");
    private static CentralExecutor centralExecutor;
    /**
     * Marker deposited by shutdown; when the consumer reaches it, it calls stopConsuming, and
     * later deposits are dropped.
     */
    private static final Object END_FUTURE = new Object();
        
    private final ExecutorService executor;
    private final BackgroundQueue futureThread;
    /**
     * Set by shutdownNow; from then on the consumer cancels each Future it takes instead of
     * waiting on it.
     */
    private boolean stopping;
    /**
     * The Future the consumer thread is handling now, so that stopCurrentTask can cancel it from
     * another thread.
     */
    private Future currentTask;
    
    public CentralExecutor(ExecutorService executor) {
        this.executor = executor;
        // With no offload buffer and a zero time delay, each deposit wakes the consumer, which
        // takes one Future at a time and otherwise waits without a timeout.
        futureThread = new BackgroundQueue(false, 100, null) {

			@Override
			protected void process(Object futureObj, int numUnits) {
				if (futureObj == END_FUTURE) {
					stopConsuming();
				} else {
					Future future = (Future)futureObj;
					// Recorded before get() blocks, so that a cancel from shutdownNow reaches the
					// Future being waited on.
					setCurrentTask(future);
	                try
	                {
	                	if (!stopping) {
	                		// Blocks until the task ends; a cancel from stopCurrentTask makes this
	                		// throw CancellationException, which is ignored below.
	                		future.get();
	                	} else {
	                		future.cancel(false);
	                	}
	                }
	                catch (InterruptedException ex)
	                {
	                	// do nothing
	                }
	                catch (CancellationException ex)
	                {
	                	// do nothing
	                }
	                catch (ExecutionException ex)
	                {
	                    // Logs the task's own exception when the ExecutionException wraps one.
	                    Throwable throwable = ex;
	                    Throwable cause = ex.getCause();
	                    if (cause != null) {
	                        throwable = cause;
	                    }
	                    if (isNotDeath(throwable)) {
	                        log.error("ExecutionException from submit or schedule in ExecutorService",throwable);
	                    }
	                }
	                catch (Exception ex)
	                {
	                    Throwable throwable = ex;
	                    Throwable cause = ex.getCause();
	                    if (cause != null) {
	                        throwable = cause;
	                    }
	                    if (isNotDeath(throwable)) {
	                        log.error("Exception from submit or schedule in ExecutorService",throwable);
	                    }
	                }
				}
			}
        };
    }
    
    public Future submit(Runnable runnable) {
        // If the executor rejects the task, it is not queued and null is returned.
        Future future = null;
        try
        {
            future = executor.submit(runnable);
        }
        catch (RejectedExecutionException ex)
        {
        }
        if (future != null) {
            futureThread.deposit(future);
        }
        return future;
    }
    
    /**
     * Waits on the caller's thread and logs failures itself instead of using the consumer queue;
     * returns null when the task is rejected.
     */
    public Future submitAndBlock(Runnable runnable) {
        Future future = null;
        try
        {
            future = executor.submit(runnable);
        }
        catch (RejectedExecutionException ex)
        {
        	// do nothing for now
        }
        if (future != null) {
        	try
        	{
				future.get();
			}
        	catch (InterruptedException e)
        	{
				// do nothing for now
			}
        	catch (ExecutionException ex)
            {
                Throwable throwable = ex;
                Throwable cause = ex.getCause();
                if (cause != null) {
                    throwable = cause;
                }
                if (isNotDeath(throwable)) {
                    log.error("ExecutionException from submitAndBlock in ExecutorService",throwable);
                }
            }
            catch (Exception ex)
            {
                Throwable throwable = ex;
                Throwable cause = ex.getCause();
                if (cause != null) {
                    throwable = cause;
                }
                if (isNotDeath(throwable)) {
                    log.error("Exception from submitAndBlock in ExecutorService",throwable);
                }
            }
        }
        return future;
    }
    
    public Future schedule (Runnable runnable, int delay, TimeUnit unit) {
        Future future = null;
        try
        {
            // Only a ScheduledThreadPoolExecutor honours the delay; any other executor runs the
            // task right away and ignores delay and unit.
            if (this.executor instanceof ScheduledThreadPoolExecutor) {
                future = ((ScheduledThreadPoolExecutor)this.executor).schedule(runnable, delay, unit);
            } else {
                future = this.executor.submit(runnable);
            }
        }
        catch (RejectedExecutionException ex)
        {
        }
        if (future != null) {
            futureThread.deposit(future);
        }
        return future;
    }
    
	
    public void shutdown() {
        // Runs on a new thread so the caller returns at once, while the executor gets up to 20 s
        // to finish queued tasks and then up to 20 more after shutdownNow.
        new Thread() {
            @Override
            public void run()
            {
            	executor.shutdown();
            	futureThread.deposit(END_FUTURE);
            	try
            	{
					if (!executor.awaitTermination(20, TimeUnit.SECONDS)) {
					    System.err.println("Executor did not terminate from shutdown");
					    executor.shutdownNow();
					    if (!executor.awaitTermination(20, TimeUnit.SECONDS))
					    	System.err.println("Executor did not terminate from shutdownNow");
					}
            	}
            	catch (InterruptedException ie)
            	{
            		executor.shutdownNow();
            	}
            }
        }.start();
    }
    
    public void shutdownNow() {
    	// stopping is set before the cancel and the shutdown, so Futures the consumer reaches
    	// afterwards are cancelled instead of awaited.
    	stopping = true;
    	stopCurrentTask();
    	shutdown();
    }
    
    public static CentralExecutor getCentralExecutor() {
    	if (centralExecutor == null) {
    		// Created on the first call with a one-thread scheduled pool; later calls return the
    		// same instance.
    		centralExecutor = new CentralExecutor(Executors.newScheduledThreadPool(1));
    	}
		return centralExecutor;
	}
    
    /**
     * Returns false, so the error is not logged, only when the stack trace has exactly two frames
     * that match the named classes and methods; null or any other trace returns true.
     */
    private boolean isNotDeath(Throwable throwable) {
    	boolean retval = true;
        if (throwable != null) {
            StackTraceElement[] eles = throwable.getStackTrace();
            if (eles.length == 2 && eles[0].getClassName().contains("ExecutorLoggingService") && eles[0].getMethodName().equals("process")
                    && eles[1].getClassName().contains("ConsumerThread") && eles[1].getMethodName().equals("run")) {
                retval = false;
            }
        }
        return retval;
    }
    
    private synchronized void setCurrentTask(Future currentTask) {
    	this.currentTask = currentTask;
    }
    
    private synchronized void stopCurrentTask() {
    	if (currentTask != null && !currentTask.isCancelled() && !currentTask.isDone()) {
    		// cancel(false) does not interrupt a task that is already running; it only makes the
    		// consumer's pending get() return by throwing.
    		currentTask.cancel(false);
    		currentTask = null;
    	}
    }
}
