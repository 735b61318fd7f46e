/*
 * Picks the transport used to reach a band and relays band-detection events. A lazily created
 * single instance owns an optional modem channel and detector, plus a queue of channel types whose
 * head counts as the primary channel. Detector callbacks and addBandList change the queue under
 * the instance lock. When the head is disconnected, the change is passed to the one registered
 * BandDetectorListener.
 */
package com.telnonex.bandservice;

import com.telnonex.banddetect.BandDetector;
import com.telnonex.banddetect.BandDetectorCallbacks;
import com.telnonex.banddetect.BandDetectorListener;
import com.telnonex.banddetect.ChannelType;
import com.telnonex.synchromesh.DeviceTransport;
import com.telnonex.logging.Logger2;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ChannelSelector implements BandDetectorCallbacks{

	private static final Logger2 log = Logger2.getLogger(ChannelSelector.class);
	private static ChannelSelector factory;
	/**
	 * Ordered channel types. Index 0 is the primary channel that bandIsDisconnected checks, and an
	 * empty queue makes isAnyBandConnected return false.
	 */
	private final ArrayList<ChannelType> bandQueue = new ArrayList<ChannelType>();
	private DeviceTransport modemChannel;
	private BandDetector modemDetector, usbDetector, bluetoothDetector;
	private DeviceTransport usbChannel, bluetoothChannel;
	private BandDetectorListener bandListener;

	public static ChannelSelector getChannelSelector() {
		if (factory == null) {
			factory = new ChannelSelector();
		}
		return factory;
	}

	private ChannelSelector() {
		// If the reflective lookup below fails, the exception is swallowed and modemDetector stays
		// null, including when the factory returns null and the listener call throws.
		// enableAutoBandDetection, getActiveChannel and isAnyBandConnected all check for that
		// null.
		if (ModemChannel.isImplemented()) {
			modemChannel = new ModemChannel(ModemController.sharedModem());
			try {
				// the detector is looked up by name so it is only used when present
				modemDetector = (BandDetector) Class.forName("com.telnonex.modem.AutoBandDetector").getMethod("getAutoBandDetector").invoke(null);
				modemDetector.setBandDetectorListener(this);
			} catch (ClassNotFoundException ex) {
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			} catch (NullPointerException ex) {
			}
		}
	}

	public void setBandDetectorListener(BandDetectorListener listener) {
		bandListener = listener;
	}

	/**
	 * Does nothing when the constructor found no detector.
	 */
	public void enableAutoBandDetection(boolean shouldEnable) {
		if (modemDetector == null) {
			return;
		}
		if (shouldEnable) {
			modemDetector.enable();
		} else {
			modemDetector.disable();
		}
	}

	public boolean isAnyBandConnected() {
		if (modemDetector != null)
			modemDetector.isBandConnected();
		int numBands = bandQueue.size();
		log.debug("isAnyBandConnected, numBands: " + numBands);
		return bandQueue.size() != 0;
	}

	public BandDetector getActiveBandDetector() {
		return modemDetector;
	}

	public DeviceTransport getActiveChannel() {

		// Returns the modem channel only while a detector exists and reports a band; otherwise
		// callers get null.
		if (modemDetector != null && modemDetector.isBandConnected())
			return modemChannel;
		else
			return null;

	}

	public void returnChannel(DeviceTransport channel) {
		channel.close();
	}


	public void bandMayBeConnected(ChannelType type) {

		if (type != null) {
			if (bandListener != null) {
				log.debug("everything good in bandMayBeConnected");
				this.bandListener.bandMayBeConnected();
			}
		}

	}

	@Override
	public void bandIsDisconnected() {

	}

	@Override
	public void bandMayBeConnected() {

	}

	public synchronized void bandIsDisconnected(ChannelType channelType) {

		boolean wasPrimaryChannel = false;

		// The head is compared before anything is removed. The loop repeats because List.remove
		// drops only one occurrence per call. With [AUDIO_MODEM, X], disconnecting AUDIO_MODEM
		// leaves [X] and notifies the listener, while disconnecting X leaves [AUDIO_MODEM] and
		// notifies no one.
		if (channelType != null && bandQueue.size() != 0) {
			wasPrimaryChannel = channelType.equals(bandQueue.get(0));
			while (bandQueue.remove(channelType)){}
		}

		if (wasPrimaryChannel && bandListener != null) {
			bandListener.bandIsDisconnected();
		}
	}

	public void addBandList(List<ChannelType> bands) {
		synchronized (this) {
			// Only AUDIO_MODEM has its earlier entries removed first. The add runs for every type,
			// so a modem entry always ends up once at the tail, while other types can repeat.
			for (ChannelType type : bands) {
				if (type == ChannelType.AUDIO_MODEM)
					while (bandQueue.remove(type)){}
					bandQueue.add(type);
			}
		}
	}



}
