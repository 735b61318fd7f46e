/*
 * Keeps the process-wide list of SyncHelper objects and fans app events out to them. A lazily
 * built singleton subscribes to the EventBus on construction and reacts to calibration, foreground
 * and background, generator import and exportable-data events. Notifications from helpers are
 * forwarded as BandEvents to the Synchronizer's listener. Helpers leave the list only through
 * releaseMe or killMe, and both call notify so that destroy can wait until each helper it shut
 * down has removed itself. Most methods that touch the static list hold the instance lock.
 */
package com.telnonex.synchromesh;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.BluetoothState;
import com.telnonex.band.Synchronizer;
import com.telnonex.logging.CentralExecutor;
import com.telnonex.logging.Logger2;
import com.telnonex.core.events.AppEvent;
import com.telnonex.core.events.BroadcastListener;
import com.telnonex.core.events.EventBus;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.Generator;
import com.telnonex.bandservice.RecoveryHelper;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class SyncHelperManager implements BroadcastListener, SyncHelperControl
    {
	private static final String		LOG_MODULE_ID				= "Hctl";
    private static final Logger2 	logger 						= Logger2.getLogger(SyncHelperManager.class);

	/**
	 * Static but created by the private constructor, so it stays null until the first get() builds
	 * the singleton, and findSerial depends on that having happened.
	 */
	private static ArrayList<SyncHelper> helpers				= null;
	
	private SyncHelperManager()
	    {
	    helpers = new ArrayList<SyncHelper>();
	    EventBus.get().subscribe(this);
	    }
	
	/**
	 * Linear search that returns the first helper whose generator serial matches, recovery helpers
	 * included. It takes no lock itself; the callers in this class already hold the instance lock.
	 */
	public static SyncHelper findSerial(String serial)
		{
    	for (SyncHelper helper:helpers)
    		{
    		if (helper.getGen().serial().equals(serial))
    			return (helper);
    		}
    	return (null);
		}
	
	@Override
	public void shNotifyEvent(SyncHelper helper, BandNotification nid, Object... objects)
	    {
        BandEventListener bel = Synchronizer.getSynchronizer().bandEventListener();

		if (bel != null)
			{
            bel.bandEvent(BandEvent.createWithEvent(nid, helper.asABDevice(), objects.length > 0? objects[0] : null, objects.length > 1? objects[1] : null));
			}
	    }
	
    /**
     * Synchronized on the class, so concurrent first calls build exactly one instance.
     */
    public static synchronized SyncHelperManager get()
        {
        if (m == null)
            m = new SyncHelperManager();
        return (m);
        }
    
	/**
	 * Shuts helpers down one at a time. eschaton is called on the head of the list, then wait()
	 * releases the lock so the helper can call releaseMe or killMe, which remove it and notify.
	 * Interrupts are swallowed and the contains check runs again, so this returns only once the
	 * list is empty.
	 */
	private void destroy_all_sync_helpers()
		{
        synchronized (this)
            {
        	while (helpers.size() != 0)
        		{
        		SyncHelper helper = helpers.get(0);
        		helper.eschaton();
        		
        		while (helpers.contains(helper))
        			{
            		try
            			{
            			this.wait();
            			}
            		catch (InterruptedException e)
            			{
            			}
        			}	
        		}
            }
		}

	/**
	 * Clears the singleton after unsubscribing, so a later get() builds a new manager with a
	 * fresh, empty list.
	 */
	public synchronized static void destroy()
        {
        if (m != null)
            {
    		m.destroy_all_sync_helpers();
    		EventBus.get().unsubscribe(m);
            m = null;
            }
        }
    
    /**
     * Reuses any helper already holding this generator's serial. Otherwise a new helper is
     * registered with this manager as listener and control before it joins the list.
     */
    public synchronized SyncHelper syncHelperForGenerator(Generator gen)
        {
    	SyncHelper helper;
    	
    	helper = findSerial(gen.serial());
    	
    	if (helper == null)
    		{
    		helper = new SyncHelper(gen);
	        helper.addListener(this);
	        helper.setSyncHelperControl(this);
            helpers.add(helper);
	        }
         
        return (helper);
        }

    /**
     * Always builds a new helper without a serial check, so it can sit beside a SyncHelper for the
     * same generator; findSerial then returns whichever was added first.
     */
    public synchronized RecoveryHelper recoveryHelperForGenerator(Generator gen)
        {
        RecoveryHelper helper;
        
        helper = new RecoveryHelper(gen);
        helper.addListener(this);
        helper.setSyncHelperControl(this);
		helpers.add(helper);
         
        return (helper);
        }

    public void begin()
	    {
        synchronized (this)
            {
    		for (SyncHelper helper: helpers)
    			helper.begin();
            }
	    }

    public void kickSyncAll()
	    {
        synchronized (this)
            {
    		for (SyncHelper helper: helpers)
    			helper.sync();
            }
	    }

    public void pairingScanStart()
        {
        synchronized (this)
            {
            for (SyncHelper helper: helpers)
                {
                helper.pairingScanStart();
                }
            }
        }

    public void pairingScanEnd()
        {
        synchronized (this)
            {
            for (SyncHelper helper: helpers)
                {
                helper.pairingScanEnd();
                }
            }
        }

    /**
     * Stops at the first helper whose uuid equals the argument; uuid itself must not be null.
     */
    public boolean haveBleUuid(String uuid)
        {
        boolean has = false;
        
        synchronized (this)
            {
            for (SyncHelper helper: helpers)
                {
                has = uuid.equals(helper.uuid());
                if (has)
                    break;
                }
            }
        
        return (has);
        }

    
    public void foreground_all()
        {
        synchronized (this)
            {
            for (SyncHelper helper: helpers)
                {
                helper.inForeground();
                }
            }
        }
    
    public void background_all()
        {
        synchronized (this)
            {
            for (SyncHelper helper: helpers)
                {
                helper.inBackground();
                }
            }
        }
    
    /**
     * Returns true only when a matching helper was found and killed. The list entry is not removed
     * here; that happens when the helper calls releaseMe or killMe.
     */
    public synchronized boolean stopEngineDeleteGenerator(Generator g)
        {
        boolean deleted = false;
        
    	SyncHelper helper = findSerial(g.serial());
    	if (helper != null)
    	    {
    	    helper.kill();
    	    deleted = true;
    	    }
        return (deleted);
        }
    
    public void wirelessManagerDidUpdateState(BluetoothState state)
        {
        synchronized (this)
            {
            // READY turns BLE on for every helper; every other state turns it off.
            if (BluetoothState.READY == state)
                {
                for (SyncHelper helper: helpers)
                    helper.bleOn();
                }
            else
                {
                for (SyncHelper helper: helpers)
                    helper.bleOff();
                }
            }
        }
    
	public synchronized int wirelessDeviceCount()
		{
		return (helpers.size());
		}
	
    /**
     * notify wakes destroy_all_sync_helpers, which is waiting for this helper to leave the list.
     */
    synchronized void releaseMe(SyncHelper helper) 
        {
		helpers.remove(helper);
        logger.info("SyncHelper for generator %s %s deallocated", helper.getGen().name(), helper.getGen().serial());
        notify();
        }

    /**
     * Only the removal and notify run under the lock. Logging and the database delete run after it
     * is released, so that slow work does not block the manager.
     */
    public void killMe(SyncHelper helper, boolean deleteFromDb)
	    {
        synchronized (this)
            {
            helpers.remove(helper);
            notify();
            }
        
        Generator generator = helper.getGen();
        
        String name = (helper instanceof RecoveryHelper ? "RecoveryHelper" : "SyncHelper");
        
        logger.info(name + " dead for: " + generator.name());
        if (deleteFromDb)
            {
            logger.info("Delete generator %s %s from DB", generator.name(), generator.serial());
            DataAccessManager dam = new DataAccessManager(ActivityStore2.getInstance());
            // A failed delete is only logged; the completion event below is still sent.
            if (!dam.deleteGenerator(generator))
                logger.error("Uh oh, deleteGenerator failed!");
            
            BandEventListener bel = Synchronizer.getSynchronizer().bandEventListener();
            if (bel != null)
                bel.bandEvent(BandEvent.createWithEvent(BandNotification.BAND_DELETE_COMPLETE));
            }
	    }
    
    @Override
    public void shDying(SyncHelper helper)
        {
        }
        
    private static SyncHelperManager  m                 = null;
    /**
     * One worker thread, so submitted tasks run in order, away from the thread that broadcast the
     * event.
     */
    private static CentralExecutor    dispatchQueue     = new CentralExecutor(Executors.newSingleThreadExecutor());
    
    /**
     * A single shared Runnable, reused for every exportable-data event.
     */
    private static Runnable exportableDataAvailableRunnable = new Runnable()
        {
        @Override
        public void run()
            {
            BandEventListener bel = Synchronizer.getSynchronizer().bandEventListener();
            if (bel != null)
                {
                bel.bandEvent(BandEvent.createWithEvent(BandNotification.EXPORTABLE_DATA_AVAILABLE));
                }
            }
        };
    

    @Override
    public void broadcastEvent(AppEvent event, Object ignore)
        {
        if (event == AppEvent.TIMED_RECORDING_CALIBRATED || event== AppEvent.USER_RESET_CALIBRATION)
            {
            kickSyncAll();
            }
        else if (event == AppEvent.APP_IN_FOREGROUND)
            {
            foreground_all();
            }
        else if (event == AppEvent.APP_IN_BACKGROUND)
            {
            background_all();
            }
        else if (event == AppEvent.NEW_GENERATOR_IMPORTED)
            {
            if (ignore != null && ignore instanceof Generator)
                syncHelperForGenerator((Generator)ignore).begin();
            }
        else if (event == AppEvent.EXPORTABLE_DATA_AVAILABLE)
            {
            dispatchQueue.submit(exportableDataAvailableRunnable);
            }
        }
    
    }
