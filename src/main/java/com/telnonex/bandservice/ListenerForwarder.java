package com.telnonex.bandservice;

import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.bandwireless.WirelessBandManagerListener;
import com.telnonex.logging.CentralExecutor;
import com.telnonex.logging.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;

/**
 * Forwards wireless band manager events to the registered subscribers on their own queues.
 */
class ListenerForwarder implements WirelessBandManagerListener
{
	static CentralExecutor forwarderQueue;
	static CentralExecutor mainQueue;
	static CentralExecutor stateQueue;
	static WirelessBandManagerListener mainListener;
	static WirelessBandManagerListener stateListener;

	private static final Logger2 log = Logger2.getLogger(ListenerForwarder.class);
	private static ListenerForwarder forwarder = null;
	private HashMap<WirelessBandManagerListener, CentralExecutor> subscriberMap = new HashMap<WirelessBandManagerListener, CentralExecutor>();

	/**
	 * This lazily creates the singleton together with its single-thread forwarder queue. After
	 * destroy(), the next call builds fresh ones.
	 */
	static ListenerForwarder getForwarder()
	{
		if ( forwarder == null)
		{
			forwarder = new ListenerForwarder();
			forwarderQueue = new CentralExecutor(Executors.newSingleThreadExecutor());
		}
		return forwarder;
	}

	/**
	 * The instance must not be used after this, because its subscriberMap is null.
	 */
	void destroy()
	{
		mainListener = null;
		stateListener = null;
		mainQueue = null;
		stateQueue = null;
		forwarderQueue.shutdownNow();
		forwarderQueue = null;
		forwarder = null;
		subscriberMap.clear();
		subscriberMap = null;
	}

	void add(WirelessBandManagerListener l, CentralExecutor queue)
	{
		synchronized (subscriberMap)
		{
			// Each listener maps to one queue, so adding it again replaces its previous queue.
			subscriberMap.put(l, queue);
		}
	}

	void remove(WirelessBandManagerListener l, CentralExecutor queue)
	{
		synchronized (subscriberMap)
		{
			subscriberMap.remove(l);
		}
	}
	
	/*
	 * WirelessBandManagerListener start
	 */

	public void wirelessManagerDidUpdateState(final WirelessBandManager manager)
	{
		// pass to the state listener on its queue
		if (stateListener != null)
		{
			// stateQueue must be set whenever stateListener is, or this submit fails.
			stateQueue.submit(new Runnable(){
				@Override
				public void run()
				{
					// check to see if listener has been nulled in the meantime
					if (stateListener != null)
					{
						stateListener.wirelessManagerDidUpdateState(manager);
					}
				}
			});
		}
	}

	public void discoveredWirelessBands(final ArrayList<WirelessBand> bands)
	{
		// pass to registered children for processing on their queues
		HashSet<WirelessBandManagerListener> keys = new HashSet<WirelessBandManagerListener>();

		synchronized (subscriberMap)
		{
			// copy to working set in case the map is changed meanwhile
			keys.addAll(subscriberMap.keySet());
		}

		// HashSet order is unspecified, so subscribers are not notified in registration order.
		int listenerCount = keys.size();
		// nothing to do
		if (listenerCount == 0) {
			return;
		}

		for (final WirelessBandManagerListener fixedListener : keys)
		{
			// A listener removed after the copy maps to null and is skipped.
			final CentralExecutor queue = subscriberMap.get(fixedListener);
			if (queue != null)
			{
				// Every subscriber receives the same bands list instance, so none should modify
				// it.
				queue.submitAndBlock(new Runnable(){
					@Override
					public void run()
					{
						if (fixedListener != null)
							fixedListener.discoveredWirelessBands(bands);
					}
				});
			}
		}
	}

	public void retrievedWirelessBands(final ArrayList<WirelessBand> bands)
	{
		// pass to registered children for processing on their queues
		HashSet<WirelessBandManagerListener> keys = new HashSet<WirelessBandManagerListener>();

		synchronized (subscriberMap)
		{
			// copy to working set in case the map is changed meanwhile
			keys.addAll(subscriberMap.keySet());
		}

		int listenerCount = keys.size();
		// nothing to do
		if (listenerCount == 0) {
			return;
		}

		for (final WirelessBandManagerListener fixedListener : keys)
		{
			CentralExecutor queue = subscriberMap.get(fixedListener);
			if (queue != null)
			{
				queue.submit(new Runnable(){
					@Override
					public void run()
					{
						if (fixedListener != null)
							fixedListener.retrievedWirelessBands(bands);
					}
				});
			}
		}
	}
}
