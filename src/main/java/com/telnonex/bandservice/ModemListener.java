/*
 * Callbacks the controller uses for LED animation and audio interruption notices.
 */
package com.telnonex.bandservice;

interface ModemListener
{
	public void passAnimateModemRxLED();
	public void passAnimateModemTxLED();
	
	void audioSessionInterrupt( int interrupt );
}
