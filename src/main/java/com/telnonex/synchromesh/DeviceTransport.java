/*
 * Abstract contract for one connection to a device. Subclasses report their TransportType, open
 * and close the link, cancel and reset cancellation of pending I/O, write either a raw buffer with
 * a timeout or a request object into response slots, and accept ioctl control codes whose numbers
 * are declared as constants here.
 */
package com.telnonex.synchromesh;

import com.telnonex.core.values.Holder;
import com.telnonex.core.values.IntValued;
import com.telnonex.core.values.ValueFinder;
import com.telnonex.common.ErrorCode;
import com.telnonex.m.a.settings.AbRequest;
import com.telnonex.m.a.settings.Response2;

import java.nio.ByteBuffer;

public abstract class DeviceTransport
	{
	public enum TransportType implements IntValued {
		Null(0),
		Modem(1),
		USBHid(2),
		Wireless(3),
		Local(4)

		;
		@Override
		public int value()
			{
			return value;	
			}
		
		/**
		 * Fills the static cache from values() on the first call, then hands the cached array to
		 * ValueFinder for every lookup.
		 */
		public static TransportType fromValue(int value)
			{
			if (values == null)
				values = values();
			return (ValueFinder.findValue(values, value));
			}
		
		private final int value;
		/**
		 * Null until the first fromValue call; after that it holds every constant in declaration
		 * order.
		 */
		private static TransportType[] values = null;
		
		private TransportType(int  value)
			{
			this.value = value;
			}
		}
	
	
	/**
	 * Report ids and ioctl codes live in separate number spaces, so equal values such as 1 do not
	 * clash.
	 */
	public static final int RPT_OUT_ID_1 = 1;
	public static final int RPT_OUT_ID_63 = 63;
	public static final int IOCTL_SET_REPORT_ID = 100;
	public static final int IOCTL_DISCONNECT = 201;
	public static final int IOCTL_REFRESH_CHANNEL = 200;
	public static final int IOCTL_GET_MAX_FSK_FREQ = 1;
	public static final int IOCTL_HAS_DETERMINED_DEVICE_FSK = 2;
	public static final int IOCTL_RETURN_UNKNOWN_FSK = -1;
	public static final int IOCTL_GET_NEXT_SLOWEST_DEVICE_FSK = 3;
	public static final int IOCTL_GET_FASTEST_DEVICE_FSK = 4;
	public static final int IOCTL_USE_DEVICE_FSK = 5;
	public static final int IOCTL_SAVE_DEVICE_FSK = 6;
	public static final int IOCTL_GET_SAVED_DEVICE_FSK = 7;
	
	public static final int IOCTL_GET_STATS = 20;
	
	public static final int IOCTL_GET_RETRY_COUNT = 32;
	public static final int IOCTL_SET_RETRY_COUNT = 33;
	
	// returns the transport's type
	public abstract TransportType type();
	
	// A simple device connection
	public abstract ErrorCode open();
	public abstract ErrorCode close();
	
	// A more complicated set of I/O primitives
	public abstract void cancel();
	public abstract void resetCancel();
	
	/**
	 * responseHandle is a holder the implementation can fill in as an out-parameter.
	 */
	public abstract ErrorCode write(ByteBuffer output, byte[] responseFilter, Holder<Integer> responseHandle, int timeout);
	public abstract ErrorCode write(AbRequest request, Response2 responses[], int maxDataSize);

	// IO control device specific codes.
	public abstract ErrorCode ioctl(int controlCode, Object... data);
	public abstract ErrorCode ioctl(int controlCode, Holder<Integer> outValue);
	public abstract ErrorCode ioctl(int controlCode, int inValue);
	
	}
