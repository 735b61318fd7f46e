package com.telnonex.modem;

/**
 * Timeouts are in seconds, as doubles. The reply is written into the caller's rxBuffer, and the
 * outcome is returned as a ModemError.
 */
public interface ModemDriver
{
	/**
	 * Sends the TX buffer and receives the reply into the RX buffer.
	 */
	public ModemConfig.ModemError transferTxBuffer(byte[] txBuffer, int txBufferSizeBytes,
			double txTimeoutSeconds, byte[] rxBuffer, double rxTimeoutSeconds);
	
	public void reset();
	
	public void setRxMode(ModemConfig.FskRate rxRate);
	
	public void start(boolean isInBoot);
	
	public void setModemAudioSessionListener(ModemSessionListener modemAudioSessionListener);
	
}
