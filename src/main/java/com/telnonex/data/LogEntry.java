package com.telnonex.data;

/**
 * Log entry ordered by its timestamp
 */
public class LogEntry implements Comparable<LogEntry>
{	
	/**
	 * The only sort key. getDate and compareTo both read it.
	 */
	public long timestamp;
	private int logType;

	public long getDate()
	{
		return this.timestamp;
	}

	/**
	 * Compares log entries based on timestamps
	 */
	@Override
	public int compareTo(LogEntry l2)
	{
		// Explicit comparison instead of subtracting, so a large long difference cannot overflow
		// an int result.
		if(this.getDate() == l2.getDate())
			return 0;
		else if (this.getDate() > l2.getDate())
			return 1;
		else if (this.getDate() < l2.getDate())
			return -1;
		else
			return 0;
	}

	public int getLogType() {
		return logType;
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}
}
