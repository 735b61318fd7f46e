/*
 * Converts a running count of finished items into a whole percentage of a fixed total, and logs
 * and forwards each changed percentage to an optional listener.
 */
package com.telnonex.synchromesh;

import com.telnonex.logging.Logger2;

public class ProgressTracker
{
	private static final Logger2 log = Logger2.getLogger(ProgressTracker.class);
	private final int TOTAL;
	private int done;
	private int lastPercentSent;
	private ProgressListener PROGRESS_FUNCTION;

	public ProgressTracker( int begin, ProgressListener func)
	{
		TOTAL = begin;
		PROGRESS_FUNCTION = func;
	}

	public ProgressTracker()
	{
		TOTAL = 100;
		PROGRESS_FUNCTION = null;
	}

	public void reportStart()
	{
		// Starting at 1 keeps the 0 report from being dropped as a repeat.
		lastPercentSent = 1;
		callWith( 0);
	}

	public void reportComplete( )
	{
		callWith( 100);
	}

	public void reportJustDid( int maybeRecordsJustDone )
	{
		done += maybeRecordsJustDone;
		// With a total of 250, two reports of 25 give 20 percent.
		callWith(done*100/TOTAL);
	}
	
	private void callWith( int percent)
	{
		if ( lastPercentSent != percent )
		{
			log.info( "Progress " + percent + "%");
			if ( this.PROGRESS_FUNCTION != null )
				PROGRESS_FUNCTION.reportProgress( percent);
			this.lastPercentSent = percent;
		}
	}

	public interface ProgressListener
	{
		public abstract void reportProgress(int percentComplete);
	}
}
