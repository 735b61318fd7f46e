/*
 * Holds one timeline step's title, message and SessionState2 state. All three are fixed at
 * construction and only read through the getters, for example by TimeLineAdapter.
 */
package com.valvator.applications.chronometer.fragments.common;

/** One step of a timeline: its title, a message and its state. */
public class TimelineItem
{
	private final String title;
	private final String message;
	private final SessionState2 state;

	public TimelineItem(String title, String message, SessionState2 state)
	{
		this.title = title;
		this.message = message;
		this.state = state;
	}

	public String getTitle()
	{
		return title;
	}

	public String getMessage()
	{
		return message;
	}

	public SessionState2 getState()
	{
		return state;
	}
}
