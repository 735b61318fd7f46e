package com.telnonex.common;

// Exception that carries an ErrorCode, visible to the code catching it.
public class ErrorException extends Exception
	{
	public final ErrorCode err;
	
	
	/**
	 * No message is passed to Exception, so getMessage() is null and callers read err instead.
	 */
	public ErrorException (ErrorCode error)
		{
		err = error;
		}

}
