/*
 * Declares the callbacks a modem driver uses to report finished start, stop and transfer
 * operations, interruptions and internal errors, each error paired with a message.
 */
package com.telnonex.modem;

/**
 * Callbacks for the audio session events of the modem.
 */
public interface ModemSessionListener
{
	public void stopFinished(ModemConfig.ModemError modemError, String message);
	
	public void startFinished(ModemConfig.ModemError modemError, String message);
	
	public void transferFinished(ModemConfig.ModemError modemError, String message,
			int numShortsDecoded);
	
	public void interrupt(int interruptMessage);
	
	public void internalError(ModemConfig.ModemError modemError, String errorMessage);
	
}
