package com.telnonex.modem;

import com.telnonex.core.values.IntValued;
import com.telnonex.core.values.ValueFinder;

public class ModemConfig {


	/**
	 * The symbol rates below divide 44100 evenly: 1470 gives 30 samples per symbol, 2940 gives 15,
	 * 4410 gives 10, 6300 gives 7 and 7350 gives 6.
	 */
	static final int kModemSampRate = 44100;

	public static final int kModemDefaultTxSyncCount = 2;
	public static final int kModemMaxTxSyncCount = 10;

	public static final int kModemMaxBufDataSizeBytes = 256;

	// Values for modem rx modes
	public static final int RX_MODE_2_ARY_FSK_1470_FSYM = 1470;
	/**
	 * Each tone is an integer multiple of its symbol rate, so it completes a whole number of
	 * cycles in one symbol.
	 */
	public static final int RX_MODE_2_ARY_FSK_1470_F1 = (RX_MODE_2_ARY_FSK_1470_FSYM * 3); // = 4410.0;
	public static final int RX_MODE_2_ARY_FSK_1470_F0 = (RX_MODE_2_ARY_FSK_1470_FSYM * 5); // = 7350.0;

	@SuppressWarnings("unused")
	public static final int RX_MODE_2_ARY_OOK_1470_FSYM = RX_MODE_2_ARY_FSK_1470_FSYM;
	@SuppressWarnings("unused")
	public static final int RX_MODE_2_ARY_OOK_1470_FON = RX_MODE_2_ARY_FSK_1470_F1; // Modem off = no f0 pairs

	public static final int RX_MODE_4_ARY_FSK_2940_FSYM = 2940;
	/**
	 * The 4-ary tones are 2940, 5880, 8820 and 11760 Hz. F3 is the lowest tone and F0 the highest.
	 */
	public static final int RX_MODE_4_ARY_FSK_2940_F3 = RX_MODE_4_ARY_FSK_2940_FSYM;
	public static final int RX_MODE_4_ARY_FSK_2940_F2 = (RX_MODE_4_ARY_FSK_2940_FSYM * 2);
	public static final int RX_MODE_4_ARY_FSK_2940_F1 = (RX_MODE_4_ARY_FSK_2940_FSYM * 3);
	public static final int RX_MODE_4_ARY_FSK_2940_F0 = (RX_MODE_4_ARY_FSK_2940_FSYM * 4);

	public static final int RX_MODE_2_ARY_FSK_2940_FSYM = 2940;
	/**
	 * These tones use the 4-ary symbol rate constant, not their own FSYM, so both FSYM values must
	 * stay equal. They give 5880 and 11760 Hz.
	 */
	public static final int RX_MODE_2_ARY_FSK_2940_F1 = (RX_MODE_4_ARY_FSK_2940_FSYM * 2);
	public static final int RX_MODE_2_ARY_FSK_2940_F0 = (RX_MODE_4_ARY_FSK_2940_FSYM * 4);

	public static final int RX_MODE_2_ARY_FSK_4410_FSYM = 4410;
	public static final int RX_MODE_2_ARY_FSK_4410_F1 = (RX_MODE_2_ARY_FSK_4410_FSYM * 2);
	public static final int RX_MODE_2_ARY_FSK_4410_F0 = (RX_MODE_2_ARY_FSK_4410_FSYM * 3);

	public static final int RX_MODE_2_ARY_FSK_6300_FSYM = 6300;
	/**
	 * In every 2-ary mode F1 is below F0. For example, 6300 gives 6300/12600 Hz and 7350 gives
	 * 7350/14700 Hz.
	 */
	public static final int RX_MODE_2_ARY_FSK_6300_F1 = RX_MODE_2_ARY_FSK_6300_FSYM;
	public static final int RX_MODE_2_ARY_FSK_6300_F0 = (RX_MODE_2_ARY_FSK_6300_FSYM * 2);

	public static final int RX_MODE_2_ARY_FSK_7350_FSYM = 7350;
	public static final int RX_MODE_2_ARY_FSK_7350_F1 = RX_MODE_2_ARY_FSK_7350_FSYM;
	public static final int RX_MODE_2_ARY_FSK_7350_F0 = (RX_MODE_2_ARY_FSK_7350_FSYM * 2);

	static final double kModemHostVolumeThreshold = 0.90;

	public static final int ANDROID_GENERIC = 4096;

	/**
	 * These are the error codes returned by the modem driver.
	 * 
	 */
	public static enum ModemError implements IntValued
	{

		/**
		 * This error code occurs when no error occurs.
		 */
		@SuppressWarnings("dereference.of.nullable")
		NOERR(0),
		
		/**
		 * This error code occurs when the route of the driver is not compatible with the band.
		 */
		ROUTE_NOT_COMPATIBLE(1),
		
		/**
		 * This error code occurs when the volume is too low.
		 */
		VOLUME_LOW(2),
		
		/**
		 * This error code occurs when there is no audio input.
		 */
		NO_AUDIO_INPUT(3),
		
		/**
		 * This error code occurs when the audio server has died.
		 */
		AUDIO_SERVER_DIED(4),
		
		/**
		 * This error code occurs when the device responds with an
		 * interuption.
		 */
		INTERRUPTED(5),
		
		/**
		 * This error code occurs when the device responds with a
		 * IO error.
		 */
		IOERR(6),
		
		/**
		 * This error code reports a system volume override.
		 */
		SYSTEM_VOLUME_OVERRIDE(21),
		
		/**
		 * This error code occurs when the device responds with a
		 * tx time out error.
		 */
		TX_TIMEOUT(7),
		
		/**
		 * This error code occurs when the device responds with a
		 * tx interruption error.
		 */
		TX_INTERRUPTED(8),
		
		/**
		 * This error code occurs when the device responds with a
		 * rx time out error.
		 */
		RX_TIMEOUT(9),
		
		/**
		 * This error code occurs when the device responds with a
		 * rx invalid data error.
		 */
		RX_INVALID_DATA(10),
		
		/**
		 * This error code occurs when the device responds with a
		 * rx buffer overflow error.
		 */
		RX_BUFFER_OVERFLOW(11),
		
		/**
		 * This error code occurs when the device responds with a
		 * rx interruption error.
		 */
		RX_INTERRUPTED(12);
		
		
		// Integer values of the error codes
		public static final int NOERR_INT = 0;
		/**
		 * These duplicate the constructor codes as compile-time constants so they can be used as
		 * switch labels. Keep both sets equal.
		 */
		public static final int ROUTE_NOT_COMPATIBLE_INT = 1;
		public static final int VOLUME_LOW_INT = 2;
		public static final int NO_AUDIO_INPUT_INT = 3;
		public static final int AUDIO_SERVER_DIED_INT = 4;
		public static final int INTERRUPTED_INT = 5;
		public static final int IOERR_INT = 6;
		public static final int TX_TIMEOUT_INT = 7;
		public static final int TX_INTERRUPTED_INT = 8;
		public static final int RX_TIMEOUT_INT = 9;
		public static final int RX_INVALID_DATA_INT = 10;
		public static final int RX_BUFFER_OVERFLOW_INT = 11;
		public static final int RX_INTERRUPTED_INT = 12;
		public static final int SYSTEM_VOLUME_OVERRIDE_INT = 21;
		
		
		private final int CODE;

		/**
		 * Filled lazily on the first fromValue call, without locking. Concurrent first calls may
		 * each assign it, but every assignment holds the same constants.
		 */
		private static ModemError [] values = null;
		
		ModemError(int codeIn)
		{
			CODE = codeIn;
		}
		
		@Override
		public int value()
		{
			return CODE;
		}

		/**
		 * Looks the constant up by its code, not by its ordinal.
		 */
		public static ModemError fromValue (int code)
		{
			ModemError ret = null;
			if (values == null)
				ModemError.values = ModemError.values();
			ret = ValueFinder.findValue (values, code);
			return ret;
		}

	}

	/**
	 * These are the modes that the GenericFsk modem can supply.
	 * 
	 */
	public static enum FskRate implements IntValued
	{

		/**
		 * Codes 0 to 4 are the 2-ary FSK modes, in rising symbol rate. The 4-ary and OOK modes use
		 * 32 and 33, and -1 means unknown.
		 */
		MODE_2_ARY_FSK_1470(0),
		MODE_2_ARY_FSK_2940(1),
		MODE_2_ARY_FSK_4410(2),
		MODE_2_ARY_FSK_6300(3),
		MODE_2_ARY_FSK_7350(4),
		MODE_4_ARY_FSK_2940(32),
		MODE_2_ARY_OOK_1470(33),
		MODE_UNKNOWN(-1);

		
		public static final int MODE_2_ARY_FSK_1470_INT = 0;
		public static final int MODE_2_ARY_FSK_2940_INT = 1;
		public static final int MODE_2_ARY_FSK_4410_INT = 2;
		public static final int MODE_2_ARY_FSK_6300_INT = 3;
		public static final int MODE_2_ARY_FSK_7350_INT = 4;
		public static final int MODE_4_ARY_FSK_2940_INT = 32;
		public static final int MODE_2_ARY_OOK_1470_INT = 33;
		public static final int MODE_UNKNOWN_INT = -1;
		
		
		private final int RATE;
		
		private static FskRate [] values = null;
		
		FskRate(int rateIn)
		{
			RATE = rateIn;
		}
		
		@Override
		public int value()
		{
			return RATE;
		}
		
		/**
		 * This returns the mode code, the same as value(), not a frequency in Hz.
		 */
		public int getRate()
		{
			return RATE;
		}	
		
		public static FskRate fromValue (int rate)
		{
			FskRate ret = null;
			if (values == null)
				FskRate.values = FskRate.values();
			ret = ValueFinder.findValue (values, rate);
			return ret;
		}
		
		/**
		 * rateRaw is a mode code such as 32, not a symbol rate such as 2940.
		 */
		public static FskRate getModeForRate(int rateRaw)
		{
			return fromValue (rateRaw);
		}
	
	}
	
	public static final int END_INTERRUPTION = 38;
	public static final int BEGIN_INTERRUPTION = 37;
}
