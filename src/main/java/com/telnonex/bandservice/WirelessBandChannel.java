/*
 * A DeviceTransport over a wireless band. Requests go straight to the band. Raw byte writes send
 * through the band into a reused 256-byte receive buffer, from which callers then drain up to a
 * requested count. Both write methods lock the instance, so the buffer is not shared between
 * calls. The ioctl methods answer fixed settings and stats, and close disconnects the band only
 * when the instance was built with doClose set.
 */
package com.telnonex.bandservice;

import com.telnonex.bandwireless.ConnectionState;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.common.ErrorCode;
import com.telnonex.m.settings.Encodable;
import com.telnonex.m.a.settings.AbRequest;
import com.telnonex.m.a.settings.Response2;
import com.telnonex.synchromesh.DeviceTransport;
import com.telnonex.logging.Logger2;
import com.telnonex.core.values.Holder;

import java.nio.ByteBuffer;

public class WirelessBandChannel extends DeviceTransport {
	private static final int	RX_BUFFER_LENGTH		= 256;

	protected final WirelessBand wirelessBand;
	protected Logger2 logger;
	private ByteBuffer inBuffer;
	private Encodable stats = null;
	private boolean doClose;


	public WirelessBandChannel(WirelessBand wirelessBand) {
		// Built this way, close leaves the band connected.
		this(wirelessBand, false);
	}
	public WirelessBandChannel(WirelessBand wb, boolean doClose) {
		this.wirelessBand = wb;
		this.doClose = doClose;
		logger = Logger2.getLogger(this.getClass());
	}


	@Override
	public ErrorCode open() {
		return ErrorCode.NOERR;
	}

	@Override
	public ErrorCode close() {

		if (doClose) {
			System.out.println("ABWirelessChannel.close()");
			wirelessBand.disconnect();
		}

		return ErrorCode.NOERR;
	}

	@Override
	public void cancel() {
		logger.debug("Got cancel");
		logger.debug("Cancel done");
	}

	@Override
	public void resetCancel() {
	}


	private static boolean checksumOk(byte[] data, int dataLen) {
		if (dataLen == 0)
			return false;

		int sum = 0;
		for (int i = 0; i < dataLen; i++)
			sum += data[i];
		int val = sum & 0xff;
		return (val == 0);
	}

	/**
	 * Controls the channel. Only opcode 201 (disconnect the wireless band) is supported.
	 */
	@Override
	public ErrorCode ioctl(int opcode, int i) {
		if (opcode == IOCTL_DISCONNECT) {
			wirelessBand.disconnect();
			return ErrorCode.NOERR;

		}

		return ErrorCode.PARAM_ERR;
	}

	@Override
	public ErrorCode ioctl(int opcode, Holder<Integer> io) {
		// Unlisted opcodes leave the holder unchanged and still return NOERR.
		if (io != null) {
			switch (opcode) {
				case IOCTL_HAS_DETERMINED_DEVICE_FSK: {
					io.set(1);
				} break;

				case IOCTL_GET_FASTEST_DEVICE_FSK:
				case IOCTL_GET_SAVED_DEVICE_FSK: {
					io.set(10);
				} break;

				case IOCTL_GET_RETRY_COUNT: {
					io.set(3);
				} break;
			}
		}

		return ErrorCode.NOERR;
	}
	
	
	@Override
	public ErrorCode ioctl(int code, Object ... args) {
		ErrorCode retval = ErrorCode.NOERR;
		// With no arguments nothing is looked up and NOERR is returned. Otherwise only
		// IOCTL_GET_STATS is accepted, and it stores the current stats, possibly null, into
		// args[0].
		if (args != null && args.length > 0)
			switch (code) {
				case IOCTL_GET_STATS: args[0] = getStats(); break;
				default: retval = ErrorCode.PARAM_ERR; break;
			}
		return retval;
	}

	@Override
	public synchronized ErrorCode write(AbRequest request, Response2[] expectedResps, int timeOutMillis) {
		
		return wirelessBand.sendToBandAndGetResponse(request, expectedResps, timeOutMillis);
	}

	/**
	 * Sends writeBuf, if it has content, and copies up to the requested number of
	 * received bytes into dest.
	 */
	@Override
	public synchronized ErrorCode write(ByteBuffer writeBuf, byte [] dest, Holder<Integer> bytesTransferred, int timeOutMillis) {
		ErrorCode retval = ErrorCode.NOERR;

		if (bytesTransferred == null)
			return ErrorCode.PARAM_ERR;

		if (writeBuf != null && writeBuf.limit() != 0) {				
			// The buffer is created on the first non-empty write and then kept, so later calls
			// read what this send put into it.
			if (inBuffer == null) {
				inBuffer = ByteBuffer.allocate(RX_BUFFER_LENGTH);
			}
			retval = wirelessBand.send(writeBuf, inBuffer, timeOutMillis);
			// A band that is no longer CONNECTED after the send overrides whatever send returned.
			if (wirelessBand.getState() != ConnectionState.CONNECTED)
				retval = ErrorCode.LOST_COMM;
		} 



		// A null or empty writeBuf skips the send but still drains bytes left in the buffer from
		// an earlier receive.
		if (ErrorCode.NOERR == retval) {
			// The holder carries the requested count in and the copied count out. A request of 300
			// against 256 remaining bytes copies 256.
			int inNow = inBuffer == null ? 0 : Math.min(bytesTransferred != null ? bytesTransferred.get() : 0, inBuffer.remaining());
			if (dest != null && inNow > 0)
				inBuffer.get(dest, 0, inNow);
			bytesTransferred.set(inNow);
		}

		return retval;
	}


	public Encodable getStats() {
		return stats;
	}

	public void setStats(Encodable stats) {
		this.stats = stats;
	}
	@Override
	public TransportType type() {
		return TransportType.Wireless;
	}

}
