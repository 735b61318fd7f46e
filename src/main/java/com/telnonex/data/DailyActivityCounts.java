/*
 * Holds one day's connection, advertising and sleep counts and their matching minute totals.
 * compareTo orders records by timestamp alone, so sorted lists run in time order. The counts and
 * minutes are independent get/set pairs with no checks between them.
 */
package com.telnonex.data;

public class DailyActivityCounts implements Comparable <DailyActivityCounts>
{
	/**
	 * getDate returns this field, and it is the only value compareTo looks at.
	 */
	public long timestamp;
	public long getDate() {return timestamp;}

public long generatorId;

	@Override
	public int compareTo(DailyActivityCounts another)
	{
		// Two records with the same timestamp compare equal even when generatorId or any count
		// differs.
		if( getDate() == another.getDate() )
			return 0;
		else if( getDate() > another.getDate() )
			return 1;
		else if( getDate() < another.getDate() )
			return -1;
		// Reached only if none of the three tests above hold, which cannot happen for two long
		// values.
		return 0;
	}

	public int getCountConnected() {return countConnected;}
	public void setCountConnected(int countConnected) {this.countConnected = countConnected;}

	public int getCountAdvFast() {return countAdvFast;}
	public void setCountAdvFast(int countAdvFast) {this.countAdvFast = countAdvFast;}

	public int getCountAdvSlow() {return countAdvSlow;}
	public void setCountAdvSlow(int countAdvSlow) {this.countAdvSlow = countAdvSlow;}

	public int getCountSleep() {return countSleep;}
	public void setCountSleep(int countSleep) {this.countSleep = countSleep;}

	public int getMinsConnected() {return minsConnected;}
	public void setMinsConnected(int minsConnected) {this.minsConnected = minsConnected;}

	public int getMinsAdvFast() {return minsAdvFast;}
	public void setMinsAdvFast(int minsAdvFast) {this.minsAdvFast = minsAdvFast;}

	public int getMinsAdvSlow() {return minsAdvSlow;}
	public void setMinsAdvSlow(int minsAdvSlow) {this.minsAdvSlow = minsAdvSlow;}

	public int getMinsSleep() {return minsSleep;}
	public void setMinsSleep(int minsSleep) {this.minsSleep = minsSleep;}

	public int getCountConnectedSlow() {return countConnectedSlow;}
	public void setCountConnectedSlow(int countConnectedSlow) {this.countConnectedSlow = countConnectedSlow;}

	public int getMinsConnectedSlow() {return minsConnectedSlow;}

	public void setMinsConnectedSlow(int minsConnectedSlow) {this.minsConnectedSlow = minsConnectedSlow;}

	/**
	 * Five counters, each paired with a minutes field below; all start at zero.
	 */
	private int countConnected;
	private int countConnectedSlow;
	private int countAdvFast;
	private int countAdvSlow;
	private int countSleep;

	private int minsConnected;
	private int minsConnectedSlow;
	private int minsAdvFast;
	private int minsAdvSlow;
	private int minsSleep;
}
