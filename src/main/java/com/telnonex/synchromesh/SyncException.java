/*
 * Checked exception carrying an ErrorCode in a public final field, optionally wrapping a cause.
 */
package com.telnonex.synchromesh;

public final class SyncException extends Exception
	{
	public SyncException(ErrorCode err)
		{
		this.err = err;
		}

	public SyncException(ErrorCode err, Throwable exception)
		{
		super(exception);
		this.err = err;
		}

	public final ErrorCode err;
	}
