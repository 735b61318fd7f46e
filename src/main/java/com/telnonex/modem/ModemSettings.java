package com.telnonex.modem;

/**
 * This is the interface for the ModemSettings.
 */
public interface ModemSettings
{
	
	/**
	 * Resets the modem settings.
	 */
	public void reset();
	
	/**
	 * The timeout for the TX portion of the modem driver (this in seconds).
	 * 
	 * @return timeout value (in seconds)
	 */
	public double getTxTimeout();
	
	/**
	 * The timeout for the RX portion of the modem driver (this in seconds).
	 * 
	 * @return timeout value (in seconds)
	 */
	public double getRxTimeout();
	
	/**
	 * This gives the band revision to the application
	 * 
	 * @param bandRev
	 *            the band revision returned from the band.
	 */
	public void setBandHardwareVersion(RevCode bandRev);
	
	/**
	 * This gives the FskRate of the band to the application.
	 * 
	 * @param maxFskRate
	 *            the maximum fsk rate of the band.
	 */
	public void setBandMaxFskRate(ModemConfig.FskRate maxFskRate);
	
	/**
	 * This function is responsible for letting the ModemSettings know that it is okay to use a
	 * certain max FskRate.
	 * 
	 * @param rate
	 *            the fsk rate to use.
	 */
	public void useFskRate(ModemConfig.FskRate rate);
	
	/**
	 * This function is responsible for letting the ModemSettings know that it is okay to use a
	 * certain max volume.
	 * 
	 * @param volume
	 *            the volume to set
	 */
	public void useVolume(int volume);
	
	/**
	 * This returns the volume that is currently being used.
	 * 
	 * @return the current volume
	 */
	public int getCurrentVolume();
	
	/**
	 * @return the saved fsk rate that from the last save modem speed.
	 */
	public ModemConfig.FskRate getSavedFskRate();
	
	/**
	 * @return the current fsk rate
	 */
	public ModemConfig.FskRate getCurrentFskRate();
	
	/**
	 * @return the maximum volume that is supported
	 */
	public int getMaxVolume();
	
	/**
	 * @return the minimum volume that is supported.
	 */
	public int getMinVolume();
	
	/**
	 * @return the maximum fsk rate that the band supports.
	 */
	public ModemConfig.FskRate getMaxFskRate();
	
	/**
	 * @return the next slowest fsk rate
	 */
	public ModemConfig.FskRate getNextSlowestFskRate();
	
	/**
	 * This returns true if the modem has setup a fsk rate and a volume.
	 * 
	 * @return (true if the modem has setup a fsk rate and a volume)
	 */
	public boolean hasSetModemSpeed();
	
	/**
	 * This saves the modem speed that will be used in the future.
	 */
	public void saveModemSpeed();
	
	/**
	 * @return the path index where the audio recording is being played.
	 */
	public int getRecordingPathIndex();
	
	/**
	 * This function is responsible for letting the ModemSettings know that it is okay to use a
	 * certain audio recording path.
	 * 
	 * @param index
	 *            the audio recording path index that is being used
	 */
	public void useRecordingPath(int index);
	
	/**
	 * This saves the audio recording path index that is being used.
	 */
	public void saveRecordingPath();
	
	/**
	 * @return the maximum path index.
	 */
	public int getMaxRecordingPathIndex();
	
	/**
	 * @return the fsk rate that the host wants to run.
	 */
	public ModemConfig.FskRate getHostRxMode();
}
