/*
 * Finds one WirelessBand by address. When the address is MAC-shaped it first asks the band manager
 * for a direct match; otherwise it starts a scan and blocks up to ten seconds until a listener
 * callback reports a band whose UUID, or else serial, matches. The search call stores its criteria
 * in fields that the callbacks read, and the result comes back through searchResult under the
 * scanningSem monitor. An instance serves a single lookup: its executor is shut down and dropped
 * at the end of wirelessBandForUniqueID.
 */
package com.telnonex.bandservice;

import com.telnonex.bandwireless.ManagerState;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.bandwireless.WirelessBandManagerListener;
import com.telnonex.core.values.Holder;
import com.telnonex.logging.Logger2;
import com.telnonex.logging.CentralExecutor;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * An instance of this class searches for a specific WirelessBand
 */
public class BandLocator implements WirelessBandManagerListener
{
	private static final Logger2 log = Logger2.getLogger(BandLocator.class);

	private WirelessBandManager wbm;

	private String uidSearch;
	private String serialSearch;
	private WirelessBand searchResult;

	private final Object scanningSem = new Object();
	private boolean wirelessBandFound;
	private boolean uuidValid;
	
	/**
	 * Six two-digit hex groups, such as AA:BB:CC:DD:EE:FF or AABBCCDDEEFF, with an optional colon,
	 * dot or hyphen after each group; the anchors make find() act as a whole-string match.
	 */
	private static Pattern patternMacPairs = Pattern.compile("^([a-fA-F0-9]{2}[:\\.-]?){5}[a-fA-F0-9]{2}$");
	/**
	 * Four three-digit hex groups with the same optional separators, such as AAA.BBB.CCC.DDD.
	 */
	private static Pattern patternMacTriples = Pattern.compile("^([a-fA-F0-9]{3}[:\\.-]?){3}[a-fA-F0-9]{3}$");

	private CentralExecutor uidQueue;

	public BandLocator()
	{
		uidQueue = new CentralExecutor(Executors.newScheduledThreadPool(1));
	}
    @Override
	public void discoveredWirelessBands(ArrayList<WirelessBand> bands)
	{
		final int size = bands.size();
		log.debug("Num bands retrieved: " + size);

		if (size != 0)
		{
			final boolean matchAsSerial = !uuidValid;

			for (final WirelessBand wb : bands)
			{
				log.info("%s == %s?", wb.getUUID(), uidSearch);
				log.info("wb.serial = " + wb.serial);

				// A UUID match always counts. The serial is compared only when the address was not
				// MAC-shaped or the manager rejected it. Once the search fields are cleared,
				// neither test can succeed.
				if (wb.getUUID().equals(uidSearch) || (matchAsSerial && wb.serial != null && wb.serial.equals(serialSearch)))
				{
					log.info("Yes!");
					searchResult = wb;
					// Issues the stop request before the waiting thread is woken.
					wbm.stopScanningForWirelessBands();
					log.debug("Done with retrieve 1");
					synchronized (scanningSem)
					{
						wirelessBandFound = true;
						scanningSem.notify();
					}
					log.debug("Done with retrieve 2");
					break;
				}
			}
		}
	}

	public WirelessBand wirelessBandForUniqueID(final String mac, final String s, Holder<Boolean> foundBandByMac)
	{
		ArrayList<String> macUuidList = new ArrayList<String>(1);
		macUuidList.add(mac);

		// This address lets the search run even when the manager is not READY, and it skips the
		// on-the-air scan, leaving only the direct retrieval.
		final boolean simulation_mode = "FF:FF:FF:00:00:00".equals(mac);

		WirelessBand wirelessBand = null;
		foundBandByMac.set(false);
		acquireWbm();
		ArrayList<WirelessBand> bandList;

		log.debug("WBM state: " + wbm.getState());
		
		// Otherwise nothing is searched and null is returned, though the manager is still released
		// and the executor shut down.
		if (wbm.getState() == ManagerState.READY || simulation_mode)
		{
			uidSearch = mac;
			serialSearch = s;
			uuidValid = isUuidValid(mac);

			if (uuidValid)
			{
				// Retrieve by mac only
				log.debug("UUID is maybe valid");
				try
				{
					bandList = wbm.retrieveWirelessBandsMatchingAddresses(macUuidList);
					log.debug("number of bands is: " + bandList.size());
					// Zero or several matches leave wirelessBand null, which sends the search on
					// to a scan.
					if (bandList.size() == 1)
					{
						wirelessBand = bandList.get(0);
						
						foundBandByMac.set(true);
						log.debug("Get Result is: " + wirelessBand + " id: " + (wirelessBand == null ? "" : wirelessBand.getUUID()));
					}
				}
				catch (IllegalArgumentException iae)
				{
					// A rejected address is treated as not MAC-shaped, which lets the scan
					// callback fall back to the serial number.
					uuidValid = false;
				}
			}

			if (!simulation_mode && wirelessBand == null) 
			{
                log.info("Scan \"on-the-air\"");
                wbm.scanForWirelessBands();
    			// Block here while the scan happens on another thread.
                synchronized (scanningSem)
                {
                    try
                    {
                        // Wakes on notify from a callback or after 10000 ms; searchResult, not the
                        // reason for waking, decides the outcome.
                        scanningSem.wait(10000);
                        log.debug("Done waiting for scan");
                        if (searchResult != null)
                        {
                            wirelessBand = searchResult;
                            foundBandByMac.set(true);
                        }
                        else
                        {
                            wbm.stopScanningForWirelessBands();
                        }
                        searchResult = null;
                        log.debug("Scan Result is: " + wirelessBand + " id: " + (wirelessBand == null ? "" : wirelessBand.getUUID()));
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
			}
			uuidValid = false;
			
			uidSearch = null;
			serialSearch = null;
		}
		releaseWbm();
		
		uidQueue.shutdownNow();
		uidQueue = null;

		return wirelessBand;
	}

    private void acquireWbm()
    {
        wbm = BandManager.acquireWirelessBandManager(this, uidQueue);
    }
    
    private void releaseWbm()
    {
        BandManager.releaseWirelessBandManager(this, uidQueue);
        wbm = null;
    }

    @Override
    public void retrievedWirelessBands(ArrayList<WirelessBand> bands)
    {
        // Takes a result only when exactly one band came back, but wakes the waiter in every case.
        if (bands.size() == 1)
        {
            searchResult = bands.get(0);
        }
        // We are done searching. Notify our threads that we have a result.
        synchronized (scanningSem)
        {
            wirelessBandFound = true;
            scanningSem.notify();
        }
    }

    @Override
    public void wirelessManagerDidUpdateState(WirelessBandManager manager)
    {
        // we don't care about this.
    }

    private static boolean isUuidValid(final String uuid)
	{
		return patternMacPairs.matcher(uuid).find() || patternMacTriples.matcher(uuid).find();
	}
}
