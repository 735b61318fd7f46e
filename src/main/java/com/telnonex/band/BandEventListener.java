package com.telnonex.band;

/**
 * Applications can register for notifications of band events 
 */
public interface BandEventListener
{
	/**
	 * A notification callback that indicates the occurrence of a BandEvent 
	 * 
	 * @param bev	a BandEvent that describes the  BandEvent that occurred.
	 */
	void bandEvent( BandEvent bev );
}
