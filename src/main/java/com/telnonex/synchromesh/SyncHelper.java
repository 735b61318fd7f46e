/*
 * Runs the sync life of one band: a Hand state machine decides what happens next, and this class
 * carries out its actions, keeps the flags those actions share, and turns band, app and timer
 * inputs into machine events. Inputs call post(), which queues an event on the single-thread
 * _events executor; there dispatch() feeds Hand, whose hsm_* actions start timers or hand
 * exchanges to _worker, which reports back by posting EV_OK, EV_FAIL and the like. App commands go
 * straight through bandCall or readBand, and listeners hear progress through notifyBandEvent.
 * Events are accepted only after begin() and until hsm_die().
 */
package com.telnonex.synchromesh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

import com.telnonex.band.DataFormat.ActivityType;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.WearLocation;
import com.telnonex.band.BandStats;
import com.telnonex.band.Device;
import com.telnonex.band.Diagnostics;
import com.telnonex.band.SummaryInterval;
import com.telnonex.bandservice.BandDiagnosticsImpl;
import com.telnonex.bandservice.BandLocator;
import com.telnonex.bandservice.BandManager;
import com.telnonex.bandservice.ModemManager;
import com.telnonex.bandservice.SyncSettings;
import com.telnonex.bandservice.WirelessBandChannel;
import com.telnonex.bandwireless.ConnectionState;
import com.telnonex.bandwireless.ManagerState;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandListener;
import com.telnonex.core.events.AppEvent;
import com.telnonex.core.events.BroadcastListener;
import com.telnonex.core.events.EventBus;
import com.telnonex.core.values.Holder;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.Generator;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.MeasurementSite;
import com.telnonex.data.RecordingType;
import com.telnonex.dfu.image.AppearanceState;
import com.telnonex.logging.AppContext;
import com.telnonex.logging.CentralExecutor;
import com.telnonex.logging.Logger2;
import com.telnonex.m.a.settings.DeviceInfoResponse;
import com.telnonex.m.a.settings.RegistrationMessage;
import com.telnonex.m.a.settings.Response2;
import com.telnonex.message.DataPacket;
import com.telnonex.store.adapter.PairingSession;
import com.telnonex.synchromesh.HierarchicalStateMachine.StateEvent;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Sync engine for one wireless band. It owns the Hand state machine, a SyncStack over the band's
 * WirelessBand, and the band's command interface. State machine events run one at a time on the
 * helper's event queue, which also receives the band's callbacks; syncs, firmware transfers and
 * other long exchanges run on the worker queue. Every exchange with the band holds the I/O lock,
 * so a command from the app waits for a running sync instead of interleaving with it.
 */
public class SyncHelper
    {
    private static final Logger2 log = Logger2.getLogger(SyncHelper.class);

    /**
     * Static so NotificationReceiver can stop and reset it. Each get-active alert replaces this
     * reference with a new player.
     */
    public static MediaPlayer player;

    // _flags bits. RecoveryHelper sets 0x16 on begin, clears 0x18 on disconnect and treats 0x20 and
    // 0x40 as "the sync stack is in use".
    private static final int F_BEGUN            = 0x02;
    /**
     * Set once the machine's init() has run on the event queue; the NOW_INITED query reports it.
     */
    private static final int F_INITED           = 0x04;
    /**
     * F_LINK means the radio link is up; F_CONNECTED is set only when the machine goes online in
     * hsm_online, so a link still being set up is LINK without CONNECTED.
     */
    private static final int F_LINK             = 0x08;
    private static final int F_CONNECTED        = 0x10;
    /**
     * F_SYNCING is held only while a sync runs under _io; F_SYNC_QUEUED covers the gap between
     * hsm_sync queuing the job and the worker starting it, so a second EV_SYNC in that gap is
     * ignored.
     */
    private static final int F_SYNCING          = 0x20;
    private static final int F_FIRMWARE         = 0x40;
    /**
     * Set by hsm_start_connect and cleared when the machine goes online, waits to retry, times
     * out, fails or loses the link.
     */
    private static final int F_CONNECTING       = 0x80;
    private static final int F_DIAG             = 0x100;
    private static final int F_RESETTING        = 0x200;
    /**
     * Asks for the big sync: set for a band with no successful sync yet and by
     * limitSyncDataToDaysPast, cleared when a big sync succeeds or its retries run out.
     */
    private static final int F_BIGFAST          = 0x400;
    private static final int F_NO_BLE           = 0x800;
    /**
     * One-shot: the BLE_JUST_STARTED query reads and clears it.
     */
    private static final int F_BLE_JUST_STARTED = 0x1000;
    /**
     * Set when a package is stored; cleared when its transfer completes, fails or is cancelled.
     */
    private static final int F_SENDING_MXU      = 0x2000;
    /**
     * Set while the machine waits for band config that has not arrived; setBandConfig then posts
     * the result.
     */
    private static final int F_WAIT_CONFIG      = 0x4000;
    /**
     * Set while a connection-interval change waits for confirmation;
     * signalConnectionParametersChanged posts only while it is set, so only the first of the
     * band's notice and the timeout counts.
     */
    private static final int F_PARAMS_PENDING   = 0x8000;
    private static final int F_PAIRING_SCAN     = 0x10000;
    /**
     * Makes hsm_band_reset post EV_KILL instead of EV_OK.
     */
    private static final int F_KILL_AFTER_RESET = 0x20000;
    /**
     * Read in hsm_die: set, the manager's killMe is told to delete; clear, releaseMe is called.
     */
    private static final int F_DELETE_ON_DEATH  = 0x40000;
    /**
     * Set while the machine waits for a disconnect before dying; terminate() then leaves the
     * teardown to that path.
     */
    private static final int F_DYING            = 0x80000;
    /**
     * Set once by hsm_die; post() and dispatch() drop every event after it.
     */
    private static final int F_DEAD             = 0x100000;
    private static final int F_SYNC_QUEUED      = 0x200000;

    /** Seconds allowed for a connect, and for authentication plus band config once linked. */
    private static final int CONNECT_TIMEOUT_S      = 30;
    private static final int LINK_SETUP_TIMEOUT_S   = 15;
    /**
     * How long hsm_delay_for_disconnect waits before posting EV_DISCONNECT_TIMEOUT.
     */
    private static final int DISCONNECT_TIMEOUT_S   = 5;
    /**
     * Fallback wait for the band to confirm a connection-interval change.
     */
    private static final int PARAMS_TIMEOUT_S       = 5;
    /**
     * Cap on the reconnect delay: starting from 5 it runs 5, 10, 20, 40, 80, then 120 seconds from
     * then on.
     */
    private static final int MAX_BACKOFF_S          = 120;
    /**
     * Retries of a failed big sync before regular syncs take over.
     */
    private static final int MAX_BIGFAST_RETRIES    = 3;
    /**
     * How many times one request may be put back before it is dropped.
     */
    private static final int MAX_JUGGLES            = 5;

    protected Generator                             _gen;
    protected ActivityStore2                        _asi;
    protected SyncHelperNotificationStateTracker    _notifyTracker;
    /**
     * volatile so unlocked reads see the latest bits; changes go through the synchronized setFlags
     * and clearFlags so concurrent read-modify-writes lose no bits.
     */
    protected volatile int                          _flags;
    protected boolean                               _bInBackground;
    /** First reconnect delay in seconds; each failed attempt doubles it, up to MAX_BACKOFF_S. */
    protected int                                   _initSyncBackOff = 5;
    protected SyncHelperManager                     _syncHelperControl;
    protected SyncStack                             _syncStack;
    protected WirelessBand                          _wirelessBand;

    /**
     * Copy-on-write so notifications from the worker, the event queue and app threads can iterate
     * while listeners are added.
     */
    private final CopyOnWriteArrayList<SyncHelperControl> _listeners = new CopyOnWriteArrayList<SyncHelperControl>();
    /**
     * One thread, so machine events never run concurrently; a scheduled pool so the same thread
     * also runs the timers.
     */
    private final CentralExecutor   _events = new CentralExecutor(Executors.newScheduledThreadPool(1));
    /**
     * One thread: syncs, firmware slices and other queued exchanges run strictly in the order
     * submitted.
     */
    private final CentralExecutor   _worker = new CentralExecutor(Executors.newSingleThreadExecutor());
    /**
     * Every exchange with the band is made while holding this.
     */
    private final Object            _io     = new Object();
    /**
     * Touched only on the event queue, by hsm_juggle and hsm_state_changed, so it needs no lock.
     */
    private final ArrayList<StateEvent> _juggled = new ArrayList<StateEvent>();

    private Hand                    _hand;
    private WirelessBandChannel     _channel;
    private BandState               _bandState;
    /**
     * True once the band pushed config on the current link; cleared on each new link and on
     * disconnect so old config is not reused.
     */
    private boolean                 _haveBandConfig;
    private BandDiagnosticsImpl     _diagnostics;
    private ProgressTracker.ProgressListener _syncProgress;
    private ProgressTracker.ProgressListener _firmwareProgress;
    /**
     * Pending timer for the reconnect wait or the disconnect wait; each new one cancels the one
     * before.
     */
    private Future                  _delay;
    private Future                  _connectTimeout;
    private Future                  _linkTimeout;
    /**
     * Current reconnect delay in seconds; reset to _initSyncBackOff by begin() and when the band
     * comes online.
     */
    private int                     _backOff;
    private int                     _bigfastRetries;
    /**
     * 0 means no limit was set, so stacks built later keep their default.
     */
    private int                     _syncDaysBack;
    private int                     _percentDone;
    private int                     _mxuPercentDone;
    private boolean                 _liveSteps;
    private ActivityType            _recording = ActivityType.NONE;

    /**
     * For subclasses that set up the generator, store and band themselves (RecoveryHelper).
     */
    protected SyncHelper()
        {
        }

    SyncHelper(Generator gen)
        {
        _gen = gen;
        _asi = ActivityStore2.getInstance();
        _notifyTracker = new SyncHelperNotificationStateTracker(this);
        initProgressGlue();
        // A band that never completed a sync gets the big first sync.
        if (_gen.lastSuccessfulSyncTime() == 0)
            setFlags(F_BIGFAST);
        }

    // ------------------------------------------------------------------------------------------
    // identity, wiring

    public Generator getGen()
        {
        return (_gen);
        }

    public String uuid()
        {
        WirelessBand wb = _wirelessBand;
        // Falls back to the address stored on the generator until a band object is set.
        return (wb != null ? wb.getUUID() : _gen.bleMacAddress());
        }

    public String serialNumber()
        {
        return (_gen.serial());
        }

    public WirelessBand wirelessBand()
        {
        return (_wirelessBand);
        }

    /**
     * Takes over the band: its callbacks come to this helper on the event queue, and a new sync
     * stack runs over it, keeping the firmware state of the previous one. null leaves the current
     * band in place.
     */
    public synchronized void setWirelessBand(WirelessBand wb)
        {
        // The same band again is a no-op, so repeated lookups do not rebuild the stack.
        if (wb == null || wb == _wirelessBand)
            return;

        _wirelessBand = wb;
        // From now on the band's callbacks reach _bandListener and run on _events, the machine's
        // own thread.
        wb.setBandListener(_bandListener);
        wb.setUserExecutor(_events);

        _channel = new WirelessBandChannel(wb);
        _channel.setStats(new BandStats());
        // The first stack gets the location and the progress listener; later ones are built from
        // the previous stack rather than from scratch.
        _syncStack = (_syncStack == null)
                ? new SyncStack(_channel, _asi, currentLocation(), _stackListener)
                : new SyncStack(_channel, _asi, _syncStack);
        // Re-applies a limit set earlier with limitSyncDataToDaysPast to the new stack.
        if (_syncDaysBack > 0)
            _syncStack.setSyncDaysBack(_syncDaysBack);

        // A band handed over already linked is marked F_LINK at once.
        if (wb.getState() == ConnectionState.CONNECTED)
            setFlags(F_LINK);
        }

    public void addListener(SyncHelperControl listener)
        {
        // Adding the same listener twice keeps one entry.
        _listeners.addIfAbsent(listener);
        }

    public void setSyncHelperControl(SyncHelperManager control)
        {
        _syncHelperControl = control;
        }

    /**
     * The public Device that stands for this helper's band.
     */
    public Device asABDevice()
        {
        return (PairingSession.createWithGenerator(_gen));
        }

    // ------------------------------------------------------------------------------------------
    // engine control

    /**
     * Starts the state machine once; later calls do nothing.
     */
    public void begin()
        {
        synchronized (this)
            {
            // Checked and set under the instance lock, so two concurrent begin() calls create one
            // Hand.
            if ((_flags & F_BEGUN) != 0)
                return;
            setFlags(F_BEGUN);
            // Radio state is sampled once here; later changes come through bleOn and bleOff.
            if (BandManager.getState() != ManagerState.READY)
                setFlags(F_NO_BLE);
            _backOff = _initSyncBackOff;
            _hand = new Hand(this);
            }
        // Subscribed outside the lock; hsm_die unsubscribes.
        EventBus.get().subscribe(_configListener);
        _events.submit(new Runnable()
            {
            @Override
            public void run()
                {
                // init runs on the event queue like every event, and F_INITED is set only after
                // it, so NOW_INITED is false during init.
                _hand.init();
                setFlags(F_INITED);
                }
            });
        }

    public void sync()
        {
        // Queued; does nothing before begin() or after death.
        post(Hand.EV_SYNC);
        }

    /**
     * Cancels the sync in progress; the band's next exchange ends with CANCEL.
     */
    public void stop_sync()
        {
        // Only a sync actually running is cancelled; one still only queued (F_SYNC_QUEUED) goes
        // ahead.
        if (syncing() && _syncStack != null)
            _syncStack.cancel();
        }

    public void enable()
        {
        post(Hand.EV_ENB);
        }

    public void disable()
        {
        post(Hand.EV_DIS);
        }

    public boolean enabled()
        {
        // Read from the generator, which hsm_disabled keeps current; enable() and disable() only
        // post events.
        return (!_gen.syncDisabled());
        }

    /**
     * Stops the engine and deletes the band's generator from the database.
     */
    public void kill()
        {
        // Set before terminate so hsm_die, which may run at once, already sees it.
        setFlags(F_DELETE_ON_DEATH);
        terminate();
        }

    /**
     * Stops the engine and releases the helper, keeping the band in the database.
     */
    public void eschaton()
        {
        terminate();
        }

    private void terminate()
        {
        // Without a Hand, begin() never ran and no machine can take EV_KILL, so the helper dies
        // directly.
        if (_hand == null)
            {
            hsm_die();
            return;
            }
        _events.submit(new Runnable()
            {
            @Override
            public void run()
                {
                // dispatch runs synchronously here on the event queue, so the flags read next
                // already show how the machine handled the kill.
                dispatch(new StateEvent(Hand.EV_KILL, "kill"));
                // A state that swallows the kill (parked for DFU, diagnostics) and one that is not
                // waiting for a disconnect end the engine here.
                if ((_flags & (F_DEAD | F_DYING)) == 0)
                    hsm_die();
                }
            });
        }

    public boolean connecting()
        {
        return ((_flags & F_CONNECTING) != 0);
        }

    public boolean connected()
        {
        return ((_flags & F_CONNECTED) != 0);
        }

    public boolean resetting()
        {
        return ((_flags & F_RESETTING) != 0);
        }

    public boolean syncing()
        {
        return ((_flags & F_SYNCING) != 0);
        }

    public int percentDone()
        {
        return (_percentDone);
        }

    public void syncMePingArrived()
        {
        post(Hand.EV_SYNC);
        }

    public void signalConnectionParametersChanged()
        {
        // The first caller clears the flag and posts; a later band notice or timeout for the same
        // change does nothing.
        if ((_flags & F_PARAMS_PENDING) != 0)
            {
            clearFlags(F_PARAMS_PENDING);
            post(Hand.EV_CONNECTION_PARAMETERS_SET);
            }
        }

    public void connectabilityUpdated(Generator gen)
        {
        _gen.assign(gen);
        }

    public void bleOn()
        {
        // Flags change before the event is queued, so the machine's queries already see BLE as
        // back when it runs.
        clearFlags(F_NO_BLE);
        setFlags(F_BLE_JUST_STARTED);
        post(Hand.EV_BLE_ON);
        }

    public void bleOff()
        {
        setFlags(F_NO_BLE);
        post(Hand.EV_BLE_OFF);
        }

    public void inForeground()
        {
        // The flag changes at once; the machine reads it through its foreground and background
        // queries when it handles the event.
        _bInBackground = false;
        post(Hand.EV_FG);
        }

    public void inBackground()
        {
        _bInBackground = true;
        post(Hand.EV_BG);
        }

    /**
     * While the finder scans for a new band, this helper does not scan for its own.
     */
    public void pairingScanStart()
        {
        // hsm_start_wb_get checks this and skips the band lookup while it is set.
        setFlags(F_PAIRING_SCAN);
        }

    public void pairingScanEnd()
        {
        clearFlags(F_PAIRING_SCAN);
        }

    /**
     * The next sync is a big one reaching this many days back.
     */
    public ResultCode limitSyncDataToDaysPast(int days)
        {
        // Kept so a stack built later by setWirelessBand gets the same limit.
        _syncDaysBack = days;
        if (_syncStack != null)
            _syncStack.setSyncDaysBack(days);
        setFlags(F_BIGFAST);
        return (ResultCode.OK);
        }

    // ------------------------------------------------------------------------------------------
    // live steps, recordings, alarms

    public boolean liveStepsMode()
        {
        return (_liveSteps);
        }

    public ResultCode enableLiveStepData(final boolean enable)
        {
        // The cached mode changes only when the band accepted the command.
        ErrorCode ec = bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.enableLiveStepData(enable); } });
        if (ec == ErrorCode.NOERR)
            _liveSteps = enable;
        ResultCode rc = ResultCode.getResultForError(ec);
        // The result goes to listeners whether or not it succeeded.
        notifyBandEvent(BandNotification.ENABLE_LIVE_STEPS_RESULT, rc);
        return (rc);
        }

    /**
     * Re-reads the band's live step mode on the worker queue.
     */
    public void updateLiveStepsRamBack()
        {
        // Runs on the worker, so the caller does not wait for the I/O lock.
        _worker.submit(new Runnable()
            {
            @Override
            public void run()
                {
                final Holder<Boolean> mode = new Holder<Boolean>();
                // On any error the cached mode is kept.
                if (bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.readLiveStepsMode(mode); } }) == ErrorCode.NOERR)
                    _liveSteps = mode.get();
                }
            });
        }

    public void forceUpdateRecordingInProgressRamBack(ActivityType type)
        {
        // Only the local cache changes; nothing is sent to the band.
        _recording = type;
        }

    public ActivityType recordingInProgress()
        {
        return (_recording);
        }

    public ResultCode startRecordingOfType(ActivityType type)
        {
        final RecordingType rt;
        // Any other type, NONE included, is refused without talking to the band.
        switch (type)
            {
            case SLEEP:     rt = RecordingType.SLEEP; break;
            case WORKOUT:   rt = RecordingType.TIMED; break;
            case POWER_NAP: rt = RecordingType.NAP; break;
            default:        return (ResultCode.PARAM_ERR);
            }
        ErrorCode ec = bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.startRecordingOfType(rt); } });
        ResultCode rc = ResultCode.getResultForError(ec);
        if (ec == ErrorCode.NOERR)
            {
            _recording = type;
            notifyBandEvent(BandNotification.RECORDING_START_SEEN_BY_HOST, type);
            // On success listeners hear the start first, a sync is queued, and the command's
            // result follows below.
            sync();
            }
        notifyBandEvent(BandNotification.START_RECORDING_RESULT, rc);
        return (rc);
        }

    public ResultCode stopRecording()
        {
        ErrorCode ec = bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.stopRecording(); } });
        ResultCode rc = ResultCode.getResultForError(ec);
        if (ec == ErrorCode.NOERR)
            {
            // The previous type is kept for the notification before the cache is reset.
            ActivityType was = _recording;
            _recording = ActivityType.NONE;
            notifyBandEvent(BandNotification.RECORDING_STOP_SEEN_BY_HOST, was);
            sync();
            }
        notifyBandEvent(BandNotification.STOP_RECORDING_RESULT, rc);
        return (rc);
        }

    /**
     * The band's smart or snooze alarm fired: the phone rings and shows Stop and Snooze.
     */
    public void notifyUser_alarm()
        {
        Context context = AppContext.getContext();
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        }

    /**
     * The band's get-active (idle) alert fired: the phone plays the notification sound once.
     */
    public void notifyUser_getactive()
        {
        // create returns null when the sound cannot be prepared, and nothing plays then.
        player = MediaPlayer.create(AppContext.getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (player != null)
            player.start();
        }

    public ResultCode playUserAlert(final int alert)
        {
        return (ResultCode.getResultForError(bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.playUserAlert(alert); } })));
        }

    public ResultCode dismissAlarmWithSnooze(final boolean snooze)
        {
        ResultCode rc = ResultCode.getResultForError(bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.dismissAlarm(snooze); } }));
        notifyBandEvent(BandNotification.DISMISS_ALARM_RESULT, rc);
        return (rc);
        }

    public boolean vibrateOnLoss()
        {
        return (_gen.vibrateOnLoss());
        }

    /**
     * Stored on the generator, which is the source of truth for every sync, and sent to a
     * connected band at once.
     */
    public ResultCode enableVibrateOnLoss(final boolean enable)
        {
        if (enable)
            _gen.setVibrateOnLossOn();
        else
            _gen.setVibrateOnLossOff();
        // A return of 0 counts as a failed write and the band is not contacted; the generator
        // object already holds the new setting either way.
        if (_asi.genStore().upsertGenerator(_gen) == 0)
            return (ResultCode.DB_ERROR);
        if (!connected())
            return (ResultCode.OK);
        return (ResultCode.getResultForError(bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.enableVibrateOnLoss(enable); } })));
        }

    public ResultCode setSleepMeasurementSite(WearLocation location)
        {
        // Converted through the numeric value, so both enums must use the same numbers.
        final MeasurementSite site = MeasurementSite.fromValue(location.value());
        return (ResultCode.getResultForError(bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setSleepMeasurementSite(site); } })));
        }

    public ResultCode enableMattressCalibrationMode()
        {
        return (ResultCode.UNSUPPORTED_DEVICE);
        }

    public ResultCode disableMattressCalibrationMode()
        {
        return (ResultCode.UNSUPPORTED_DEVICE);
        }

    /**
     * Band config pushed by the band (on link setup and on change).
     */
    public void setBandConfig(BandState state)
        {
        // Only updates caches and, if the machine is waiting for config, posts the result.
        _bandState = state;
        _haveBandConfig = true;
        _recording = state.recordingType();
        _liveSteps = state.liveStepMode();
        // If the machine is not waiting yet, hsm_wait_band_config later finds _haveBandConfig set
        // and posts the result itself.
        if ((_flags & F_WAIT_CONFIG) != 0)
            {
            clearFlags(F_WAIT_CONFIG);
            postBandConfigResult();
            }
        }

    public ResultCode resetBand()
        {
        // Checked here so the caller hears LOST_COMM at once; the reset itself runs later on the
        // worker.
        if (!connected())
            return (ResultCode.LOST_COMM);
        post(Hand.EV_RESET);
        return (ResultCode.OK);
        }

    public ResultCode resetBandAndKill()
        {
        // Set first so hsm_band_reset, when it runs, posts EV_KILL and the death deletes the
        // generator; both are undone if the reset was refused.
        setFlags(F_KILL_AFTER_RESET | F_DELETE_ON_DEATH);
        ResultCode rc = resetBand();
        if (rc != ResultCode.OK)
            clearFlags(F_KILL_AFTER_RESET | F_DELETE_ON_DEATH);
        return (rc);
        }

    // ------------------------------------------------------------------------------------------
    // diagnostics

    public Diagnostics diagnostics()
        {
        // null until a band has been set.
        if (_syncStack == null)
            return (null);
        // Created once and reused, but every call still posts EV_DIAG.
        if (_diagnostics == null)
            _diagnostics = new BandDiagnosticsImpl(this);
        post(Hand.EV_DIAG);
        return (_diagnostics);
        }

    public boolean diagnosticMode()
        {
        return ((_flags & F_DIAG) != 0);
        }

    public BandServices svcsForDiagnostics()
        {
        return (_syncStack == null ? null : _syncStack.svcsForDiagnostics());
        }

    // ------------------------------------------------------------------------------------------
    // firmware

    public boolean hasMxu()
        {
        return (_syncStack != null && _syncStack.hasMxu());
        }

    /**
     * The band runs its boot loader, or came up in it unexpectedly: it needs a firmware package.
     */
    public boolean needsMxu()
        {
        // True when the last config said boot loader, or when the machine is parked waiting for a
        // package.
        return ((_bandState != null && _bandState.inBSL()) || (_hand != null && _hand.parkedForMxu()));
        }

    public boolean sendingMxu()
        {
        return ((_flags & F_SENDING_MXU) != 0);
        }

    public int mxuPercentDone()
        {
        return (_mxuPercentDone);
        }

    /**
     * Stores the package and downloads it to the band between syncs; activateFirmware() switches
     * the band over once FIRMWARE_DOWNLOAD_COMPLETE has been sent.
     */
    public ResultCode downloadMxu(byte[] mxu)
        {
        ErrorCode ec = storeMxu(mxu);
        // Only a stored package tells the machine there is firmware to send.
        if (ec == ErrorCode.NOERR)
            post(Hand.EV_FIRMWARE_FULL);
        return (ResultCode.getResultForError(ec));
        }

    /**
     * Stores the package and programs the band with it, parked for DFU.
     */
    public ResultCode reprogramDevice(byte[] mxu)
        {
        if (!connected())
            return (ResultCode.LOST_COMM);
        ErrorCode ec = storeMxu(mxu);
        if (ec == ErrorCode.NOERR)
            post(Hand.EV_START_DFU);
        return (ResultCode.getResultForError(ec));
        }

    private ErrorCode storeMxu(byte[] mxu)
        {
        // No stack means no band has been set yet.
        if (_syncStack == null)
            return (ErrorCode.UN_INIT_ERR);
        ErrorCode ec;
        // Stored under _io so the package does not change while a sync or firmware slice is using
        // the stack.
        synchronized (_io)
            {
            ec = _syncStack.setMxu(_gen, mxu);
            }
        if (ec == ErrorCode.NOERR)
            {
            // Progress starts again at 0 for each stored package.
            setFlags(F_SENDING_MXU);
            _mxuPercentDone = 0;
            }
        return (ec);
        }

    public ResultCode activateFirmware()
        {
        ErrorCode ec = bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.activateFirmware(); } });
        if (ec == ErrorCode.NOERR)
            notifyBandEvent(BandNotification.FIRMWARE_ACTIVATED);
        return (ResultCode.getResultForError(ec));
        }

    public void cancelFirmwareDownload()
        {
        if (_syncStack == null)
            return;
        // Dropped before posting, so the machine already finds no package when it handles
        // EV_FIRMWARE_EMPTY.
        dropMxu();
        post(Hand.EV_FIRMWARE_EMPTY);
        }

    /** Drops the stored package and ends its transfer. */
    private void dropMxu()
        {
        synchronized (_io)
            {
            _syncStack.clearMxu();
            }
        clearFlags(F_SENDING_MXU);
        }

    // ------------------------------------------------------------------------------------------
    // watch settings and commands; each goes out through the sync stack's register messages

    public ErrorCode beginHandAlignment()               { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.beginHandAlignment(); } }); }
    public ErrorCode saveHandAlignment()                { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.saveHandAlignment(); } }); }
    public ErrorCode StartCompassCalibration()          { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.StartCompassCalibration(); } }); }
    public ErrorCode StopCompassCalibration()           { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.StopCompassCalibration(); } }); }
    public ErrorCode watchCallNotification()            { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.watchCallNotification(); } }); }
    public ErrorCode watchSMSNotification()             { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.watchSMSNotification(); } }); }
    public ErrorCode watchdisablepairingrequest()       { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.watchdisablepairingrequest(); } }); }
    public ErrorCode killdirect_v18()                   { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.killdirect_v18(); } }); }
    public ErrorCode killdirect_v30()                   { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.killdirect_v30(); } }); }
    public ErrorCode setpower2()                        { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setpower2(); } }); }
    public ErrorCode setpower3()                        { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setpower3(); } }); }
    public ErrorCode setsignalpower()                   { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setsignalpower(); } }); }

    public ErrorCode adjustHandAlignment(final SummaryInterval which, final byte steps)
        {
        return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.adjustHandAlignment(which, steps); } });
        }

    /**
     * v goes to the band unchanged; no range is checked here.
     */
    public ErrorCode set_altitude_calibration(final int v)      { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.set_altitude_calibration(v); } }); }
    public ErrorCode set_pressure_calibration(final int v)      { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.set_pressure_calibration(v); } }); }
    public ErrorCode set_autostartsleep(final int v)            { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setAutoStartSleepToTheWatch(v); } }); }
    public ErrorCode set_backlight_watch(final int v)           { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setBacklightToTheWatch(v); } }); }
    public ErrorCode set_backlight_intensity_watch(final int v) { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setBacklightIntensityToTheWatch(v); } }); }
    public ErrorCode set_declinaison_watch(final int v)         { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setDeclinaisonToTheWatch(v); } }); }
    public ErrorCode set_countdown(final int v)                 { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.set_countdown(v); } }); }
    public ErrorCode set_countup(final int v)                   { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.set_countup(v); } }); }
    public ErrorCode set_duration(final int v)                  { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.set_duration(v); } }); }
    public ErrorCode set_enable_bip_notification(final int v)   { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setEnableNotifBip(v); } }); }
    public ErrorCode set_enable_gps(final int v)                { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setEnableGPS(v); } }); }
    public ErrorCode set_firstbutton(final int v)               { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.set_firstbutton(v); } }); }
    public ErrorCode set_secondbutton(final int v)              { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.set_secondbutton(v); } }); }
    public ErrorCode set_thirdbutton(final int v)               { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.set_thirdbutton(v); } }); }
    public ErrorCode set_fourbutton(final int v)                { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.set_fourbutton(v); } }); }
    public ErrorCode set_register_32(final int v)               { return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.set_register_32(v); } }); }

    public ErrorCode set_config_notif(final ArrayList notif, final int count, final String message, final String key)
        {
        return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.ConfigNotif(notif, count, message, key); } });
        }

    public ErrorCode set_config_ui(final ArrayList ui, final int count)
        {
        return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.ConfigUI(ui, count); } });
        }

    public ErrorCode set_pair_hrm_device(final String serial, final int timeout)
        {
        return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.ConfigHRMDevice(serial, timeout); } });
        }

    /**
     * Register 114: bit 0 metric distance, bit 1 Celsius, bit 2 24-hour time, from the unit
     * preferences the app keeps (AppPreferences, in the default shared preferences).
     */
    public ErrorCode set_metric_temp_timeformat_watch()
        {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        // Example: distance metric on, temperature off and 24-hour time on give 1 | 0 | 4 = 5;
        // missing preferences count as true, so a fresh install sends 7.
        final int mode = (prefs.getBoolean("PREF_METRIC_DISTANCE", true) ? 1 : 0)
                | (prefs.getBoolean("PREF_METRIC_TEMPERATURE", true) ? 2 : 0)
                | (prefs.getBoolean("PREF_METRIC_TIME_FORMAT", true) ? 4 : 0);
        return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setMetricTempTimeFormatToTheWatch(mode); } });
        }

    /**
     * Watch GPS notifications: the watch turned its GPS on or off (re-read its mode), or asks
     * the phone to start or stop tracking (the GPS enable register, 0 on and 1 off).
     */
    public int get_GPS_mode()
        {
        // Gives 0 without a stack or connection; GPS_is_fix checks the connection first, so there
        // that case becomes LOST_COMM.
        return readBand(new BandRead<Integer>() { public Integer run(SyncStack s) { return s.readGPSMode(); } }, 0);
        }

    public ErrorCode start_GPS_mode()
        {
        return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setGPSMode(0); } });
        }

    public ErrorCode stop_GPS_mode()
        {
        return bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setGPSMode(1); } });
        }

    /**
     * NOERR when the watch's GPS mode register reports a fix (non-zero), NOT_FOUND when not.
     */
    public ErrorCode GPS_is_fix()
        {
        if (!connected())
            return (ErrorCode.LOST_COMM);
        return (get_GPS_mode() != 0 ? ErrorCode.NOERR : ErrorCode.NOT_FOUND);
        }

    /**
     * Each read gives the fallback passed in, 0 or null, without a stack or connection, and
     * otherwise the stack's value read under _io.
     */
    public int set_test_bsl()                   { return readBand(new BandRead<Integer>() { public Integer run(SyncStack s) { return s.TestBsl(); } }, 0); }
    public int get_bsl_version()                { return readBand(new BandRead<Integer>() { public Integer run(SyncStack s) { return s.get_bsl_version(); } }, 0); }
    public int get_countdown()                  { return readBand(new BandRead<Integer>() { public Integer run(SyncStack s) { return s.get_countdown(); } }, 0); }
    public int get_countup()                    { return readBand(new BandRead<Integer>() { public Integer run(SyncStack s) { return s.get_countup(); } }, 0); }
    public int read_altitude_calibration()      { return readBand(new BandRead<Integer>() { public Integer run(SyncStack s) { return s.read_altitude_calibration(); } }, 0); }
    public int read_pressure_calibration()      { return readBand(new BandRead<Integer>() { public Integer run(SyncStack s) { return s.read_pressure_calibration(); } }, 0); }
    public String read_Nordic_serial_number()   { return readBand(new BandRead<String>() { public String run(SyncStack s) { return s.readNordicSerialNumber(); } }, null); }
    public DeviceInfoResponse get_hrm_device()  { return readBand(new BandRead<DeviceInfoResponse>() { public DeviceInfoResponse run(SyncStack s) { return s.ConfigGetHRMDevice(); } }, null); }

    /**
     * Writes the generator's serial number into the watch (production serial command 0x89).
     */
    public void serialize_watch()
        {
        bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.processCommand(0x89, _gen.serial(), _channel); } });
        }

    private interface BandCall
        {
        ErrorCode run(SyncStack stack);
        }

    private interface BandRead<T>
        {
        T run(SyncStack stack);
        }

    /**
     * One exchange with a connected band, under the I/O lock.
     */
    private ErrorCode bandCall(BandCall call)
        {
        // Read into a local once, so a concurrent setWirelessBand swapping the stack does not
        // change which stack this call uses.
        SyncStack stack = _syncStack;
        if (stack == null)
            return (ErrorCode.UN_INIT_ERR);
        // connected() means the machine went online, not just that the radio linked, so commands
        // fail until link setup is done.
        if (!connected())
            return (ErrorCode.LOST_COMM);
        // Blocks behind a running sync or firmware slice, which hold _io for their whole exchange.
        synchronized (_io)
            {
            return (call.run(stack));
            }
        }

    private <T> T readBand(BandRead<T> read, T none)
        {
        SyncStack stack = _syncStack;
        if (stack == null || !connected())
            return (none);
        synchronized (_io)
            {
            return (read.run(stack));
            }
        }

    // ------------------------------------------------------------------------------------------
    // listener notifications

    /**
     * Tells every listener (the manager, the band's session). An ErrorCode argument is passed on
     * as the matching ResultCode.
     */
    protected void notifyBandEvent(BandNotification nid, Object... objects)
        {
        // Cloned so the conversion does not rewrite the caller's varargs array.
        Object[] args = objects.clone();
        for (int i = 0; i < args.length; i++)
            {
            if (args[i] instanceof ErrorCode)
                args[i] = ResultCode.getResultForError((ErrorCode) args[i]);
            }
        // Listeners are called on whichever thread raised the event: the worker, the event queue
        // or an app thread.
        for (SyncHelperControl listener : _listeners)
            listener.shNotifyEvent(this, nid, args);
        }

    /**
     * The progress glue turns raw record and firmware progress into band events.
     */
    protected void initProgressGlue()
        {
        _syncProgress = new ProgressTracker.ProgressListener()
            {
            @Override
            public void reportProgress(int percent)
                {
                // Stored before listeners hear it, so percentDone() matches the event.
                _percentDone = percent;
                notifyBandEvent(BandNotification.SYNC_PROGRESS, Integer.valueOf(percent));
                }
            };
        _firmwareProgress = new ProgressTracker.ProgressListener()
            {
            @Override
            public void reportProgress(int percent)
                {
                _mxuPercentDone = percent;
                notifyBandEvent(BandNotification.FIRMWARE_DOWNLOAD_PROGRESS, Integer.valueOf(percent));
                }
            };
        }

    protected void clearProgressGlue()
        {
        // With the glue null, the stack listener drops progress reports.
        _syncProgress = null;
        _firmwareProgress = null;
        }

    protected void notify_disconnect()
        {
        notifyBandEvent(BandNotification.DISCONNECTED);
        }

    protected void firmware_download_complete()
        {
        // Flag and percentage change before listeners hear the event, so sendingMxu() is already
        // false then.
        clearFlags(F_SENDING_MXU);
        _mxuPercentDone = 100;
        notifyBandEvent(BandNotification.FIRMWARE_DOWNLOAD_COMPLETE);
        }

    /**
     * The link dropped.
     */
    public void disconnectedFromWirelessBand(WirelessBand wb)
        {
        // Every link flag is cleared at once, so connected() is false before listeners hear of the
        // drop.
        clearFlags(F_LINK | F_CONNECTED | F_CONNECTING | F_WAIT_CONFIG | F_PARAMS_PENDING);
        _haveBandConfig = false;
        // The setup timer for the dropped link must not fire during a later one.
        cancel(_linkTimeout);
        notify_disconnect();
        post(Hand.EV_DISCONNECTED);
        }

    private final FirmwareProgressListener _stackListener = new FirmwareProgressListener()
        {
        /**
         * Percent of the records received so far; marker records in between report 0, so progress
         * only moves forward within a sync.
         */
        @Override
        public void notifyProgress(int percent)
            {
            ProgressTracker.ProgressListener glue = _syncProgress;
            // Example: at 40 percent, a 0 or a repeated 40 is ignored, 55 goes out, and 130 goes
            // out as 100; hsm_sync resets _percentDone to 0 so each sync starts over.
            if (glue != null && percent > _percentDone)
                glue.reportProgress(Math.min(percent, 100));
            }

        @Override
        public void notifyFirmwareDownloadProgress(int percent)
            {
            ProgressTracker.ProgressListener glue = _firmwareProgress;
            // Only changed values go out; unlike sync progress, a lower value is reported too.
            if (glue != null && percent != _mxuPercentDone)
                glue.reportProgress(percent);
            }

        @Override
        public void notifyFirmwareDownloadComplete()
            {
            firmware_download_complete();
            }

        @Override
        public void userConfigSent()
            {
            notifyBandEvent(BandNotification.SYNC_USER_CONFIG_SENT);
            }
        };

    private final BroadcastListener _configListener = new BroadcastListener()
        {
        @Override
        public void broadcastEvent(AppEvent event, Object extra)
            {
            // Other app events are ignored.
            if (event == AppEvent.GLOBAL_CONFIG_CHANGE)
                post(Hand.EV_SET_SYNC_ME_PING_INTERVAL);
            }
        };

    /**
     * Band callbacks; they arrive on the event queue.
     */
    private final WirelessBandListener _bandListener = new WirelessBandListener()
        {
        @Override
        public void connected(WirelessBand wb)
            {
            // Only F_LINK: F_CONNECTED waits until the machine goes online after authentication
            // and config.
            setFlags(F_LINK);
            // Config from an earlier link no longer counts; the band must push it again.
            _haveBandConfig = false;
            cancel(_linkTimeout);
            _linkTimeout = _events.schedule(new Runnable()
                {
                @Override
                public void run()
                    {
                    // Fires only if the link is still up but the machine never went online.
                    if ((_flags & F_LINK) != 0 && (_flags & F_CONNECTED) == 0)
                        {
                        log.warn("Band %s linked but not set up in time", _gen.serial());
                        clearFlags(F_WAIT_CONFIG);
                        // Dispatched directly, since the timer already runs on the event queue.
                        dispatch(new StateEvent(Hand.EV_FAIL, "link setup timeout"));
                        }
                    }
                }, LINK_SETUP_TIMEOUT_S, TimeUnit.SECONDS);
            post(Hand.EV_CONNECTED);
            }

        @Override
        public void connectingFailed(WirelessBand wb)
            {
            clearFlags(F_CONNECTING);
            post(Hand.EV_DISCONNECTED);
            }

        /**
         * The band's challenge is answered with a registration message, as the finder does when
         * pairing.
         */
        @Override
        public void authenticationResponse(final WirelessBand wb, final DataPacket challenge)
            {
            // Answered on the worker because the write blocks until its reply or timeout, which
            // would stall the event queue.
            _worker.submit(new Runnable()
                {
                @Override
                public void run()
                    {
                    Response2[] rsp = new Response2[1];
                    boolean ok;
                    synchronized (_io)
                        {
                        // Held under _io so the registration never interleaves with a sync or a
                        // command.
                        ok = _channel.write(new RegistrationMessage(challenge), rsp, 5) == com.telnonex.common.ErrorCode.NOERR;
                        }
                    log.info("Authentication with %s: %s", wb.getUUID(), ok ? "OK" : "FAIL");
                    // Either outcome goes back to the machine as an event; nothing is retried
                    // here.
                    post(ok ? Hand.EV_AUTH_OK : Hand.EV_FAIL);
                    }
                });
            }

        @Override
        public void disconnected(WirelessBand wb, boolean error)
            {
            disconnectedFromWirelessBand(wb);
            }

        @Override
        public void receivedFrom(WirelessBand wb, DataPacket packet)
            {
            // Null packets are dropped.
            if (packet != null)
                _notifyTracker.receivedCmdStat(packet);
            }
        };

    // ------------------------------------------------------------------------------------------
    // state machine plumbing

    private void post(final int event)
        {
        // Events before begin() or after death are dropped without notice.
        if (_hand == null || (_flags & F_DEAD) != 0)
            return;
        _events.submit(new Runnable()
            {
            @Override
            public void run()
                {
                dispatch(new StateEvent(event, "post"));
                }
            });
        }

    private Future postAfter(final int event, int seconds)
        {
        // Unlike post(), death is checked only when the timer fires, inside dispatch().
        return (_events.schedule(new Runnable()
            {
            @Override
            public void run()
                {
                dispatch(new StateEvent(event, "delayed"));
                }
            }, seconds, TimeUnit.SECONDS));
        }

    /**
     * Runs one event through the machine; only on the event queue.
     */
    private void dispatch(StateEvent event)
        {
        // This check also stops delayed and replayed events queued before death.
        if (_hand != null && (_flags & F_DEAD) == 0)
            _hand.processEvent(event);
        }

    /**
     * synchronized so a flag change from the worker and one from the event queue do not overwrite
     * each other.
     */
    private synchronized void setFlags(int bits)
        {
        _flags |= bits;
        }

    private synchronized void clearFlags(int bits)
        {
        _flags &= ~bits;
        }

    private static void cancel(Future f)
        {
        // false: a task already running is not interrupted.
        if (f != null)
            f.cancel(false);
        }

    private GeoLocation currentLocation()
        {
        GeoLocation loc = ModemManager.getSingleton().getCurrentLocation();
        // Without a known location an empty GeoLocation is passed on.
        return (loc != null ? loc : new GeoLocation());
        }

    private void postBandConfigResult()
        {
        // Called only once config is known, from setBandConfig or hsm_wait_band_config, so
        // _bandState is set.
        if (_bandState.inBSL())
            {
            // Expected when the stack's next expected appearance is the boot loader.
            boolean expected = _syncStack != null && _syncStack.nextExpectedAppearance() == AppearanceState.BSL;
            post(expected ? Hand.EV_BSL_CONNECTED : Hand.EV_BSL_UNEXPECTED);
            // Unexpected, the band waits in its boot loader for a package (parked for MXU).
            if (!expected)
                notifyBandEvent(BandNotification.FIRMWARE_UPDATE_REQUIRED);
            }
        else
            post(Hand.EV_OK);
        }

    // ------------------------------------------------------------------------------------------
    // state machine actions (called by Hand on the event queue)

    boolean hsm_query(SynchromeshStates.SyncState q)
        {
        switch (q)
            {
            // Asks the band rather than the flags, so a link made before this helper took the band
            // counts.
            case NOW_CONNECTED:     return (_wirelessBand != null && _wirelessBand.getState() == ConnectionState.CONNECTED);
            case NOW_NO_BLE:        return ((_flags & F_NO_BLE) != 0);
            case NOW_DISABLED:      return (_gen.syncDisabled());
            case NOW_BIGFAST:       return ((_flags & F_BIGFAST) != 0);
            case NOW_HAVE_WB:       return (_wirelessBand != null);
            case NOW_IN_FOREGROUND: return (!_bInBackground);
            case NOW_IN_BACKGROUND: return (_bInBackground);
            case NOW_IN_BG_SUSPEND: return (_bInBackground && SyncSettings.getBackgroundSuspendEnable());
            // Both are needed: the flag says a transfer is under way and the stack still holds a
            // package.
            case FW_FULL:           return (sendingMxu() && hasMxu());
            case NOW_INITED:        return ((_flags & F_INITED) != 0);
            case BLE_JUST_STARTED:
                {
                // Read and cleared together, so only the first query after bleOn sees true.
                boolean was = (_flags & F_BLE_JUST_STARTED) != 0;
                clearFlags(F_BLE_JUST_STARTED);
                return (was);
                }
            // Queries not listed answer false.
            default:                return (false);
            }
        }

    /**
     * Keeps a request the current state cannot serve and offers it again after the next state
     * change. Results of earlier actions are stale by then and are dropped.
     */
    void hsm_juggle(StateEvent event)
        {
        switch (event.event)
            {
            // Only these requests are kept; any other event is dropped by the return below.
            case Hand.EV_SYNC:
            case Hand.EV_DIAG:
            case Hand.EV_RESET:
            case Hand.EV_KILL:
            case Hand.EV_ENB:
            case Hand.EV_DIS:
            case Hand.EV_FIRMWARE_FULL:
                break;
            default:
                return;
            }
        // Example: with MAX_JUGGLES 5, an event put back five times is dropped on its sixth
        // refusal.
        if (event.juggleCount >= MAX_JUGGLES)
            return;
        // One of each kind: a second EV_SYNC while one is waiting is dropped.
        for (StateEvent e : _juggled)
            {
            if (e.event == event.event)
                return;
            }
        event.juggled = true;
        event.juggleCount++;
        _juggled.add(event);
        }

    void hsm_state_changed()
        {
        if (_juggled.isEmpty())
            return;
        // Copied and cleared first, so events put back during the replay land in a fresh list.
        final ArrayList<StateEvent> again = new ArrayList<StateEvent>(_juggled);
        _juggled.clear();
        // Replayed in a later task, not inside the state change that triggered it.
        _events.submit(new Runnable()
            {
            @Override
            public void run()
                {
                for (StateEvent e : again)
                    dispatch(e);
                }
            });
        }

    void hsm_start_wb_get()
        {
        // A band already set needs no lookup.
        if (_wirelessBand != null)
            {
            post(Hand.EV_OK);
            return;
            }
        _worker.submit(new Runnable()
            {
            @Override
            public void run()
                {
                WirelessBand wb = null;
                // While a pairing scan runs nothing is looked up, so the machine gets EV_FAIL.
                if ((_flags & F_PAIRING_SCAN) == 0)
                    {
                    ArrayList<String> addresses = new ArrayList<String>();
                    addresses.add(_gen.bleMacAddress());
                    // Bands the manager already holds come first; BandLocator is tried only when
                    // none matches.
                    wb = BandManager.getLocalBand(addresses);
                    if (wb == null)
                        wb = new BandLocator().wirelessBandForUniqueID(_gen.bleMacAddress(), _gen.serial(), new Holder<Boolean>());
                    }
                if (wb != null)
                    {
                    // Runs on the worker; setWirelessBand is synchronized, and the result is then
                    // posted back to the machine.
                    setWirelessBand(wb);
                    post(Hand.EV_OK);
                    }
                else
                    post(Hand.EV_FAIL);
                }
            });
        }

    void hsm_kick_ble()
        {
        if (_wirelessBand != null)
            _wirelessBand.kickStart();
        }

    void hsm_start_connect()
        {
        setFlags(F_CONNECTING);
        notifyBandEvent(BandNotification.CONNECTING);
        // For a band already linked no connect or timer is started; both events are queued,
        // EV_CONNECTED first.
        if (_wirelessBand.getState() == ConnectionState.CONNECTED)
            {
            // Already linked (and set up) by whoever connected it.
            setFlags(F_LINK);
            post(Hand.EV_CONNECTED);
            post(Hand.EV_OK);
            return;
            }
        // Kept so hsm_stop_connect_timeout can cancel it once the machine moves on.
        _connectTimeout = _events.schedule(new Runnable()
            {
            @Override
            public void run()
                {
                // Fires only if still connecting and no link came up; the connected callback sets
                // F_LINK.
                if ((_flags & F_CONNECTING) != 0 && (_flags & F_LINK) == 0)
                    {
                    log.warn("Connect to %s timed out", _gen.serial());
                    // The manager is asked to drop the attempt before the machine hears of the
                    // failure.
                    _wirelessBand.disconnect();
                    clearFlags(F_CONNECTING);
                    dispatch(new StateEvent(Hand.EV_DISCONNECTED, "connect timeout"));
                    }
                }
            }, CONNECT_TIMEOUT_S, TimeUnit.SECONDS);
        // Started after the timer exists, so even an immediate result finds the timeout in place.
        _wirelessBand.connect();
        }

    void hsm_stop_connect_timeout()
        {
        cancel(_connectTimeout);
        _connectTimeout = null;
        }

    void hsm_delay_for_connect()
        {
        clearFlags(F_CONNECTING);
        cancel(_delay);
        // Waits the current delay, then doubles it for the next attempt.
        _delay = postAfter(Hand.EV_DELAY_OVER, _backOff);
        _backOff = Math.min(_backOff * 2, MAX_BACKOFF_S);
        }

    void hsm_delay_for_disconnect()
        {
        // Tells terminate() the machine is ending through the disconnect path.
        setFlags(F_DYING);
        cancel(_delay);
        // If no disconnect callback arrives, EV_DISCONNECT_TIMEOUT lets the machine go on after 5
        // seconds.
        _delay = postAfter(Hand.EV_DISCONNECT_TIMEOUT, DISCONNECT_TIMEOUT_S);
        }

    void hsm_stop_delay()
        {
        cancel(_delay);
        _delay = null;
        }

    void hsm_start_disconnect()
        {
        // With no band, or one already unconnected, the machine is told at once instead of waiting
        // for a callback.
        if (_wirelessBand != null && _wirelessBand.getState() != ConnectionState.UNCONNECTED)
            _wirelessBand.disconnect();
        else
            post(Hand.EV_DISCONNECTED);
        }

    void hsm_release_resources()
        {
        hsm_stop_delay();
        hsm_stop_connect_timeout();
        // Radio resources are freed only for a band that is not linked, so a live link stays
        // intact.
        if (_wirelessBand != null && _wirelessBand.getState() != ConnectionState.CONNECTED)
            _wirelessBand.releaseResources();
        }

    void hsm_wait_band_config()
        {
        // Config may have arrived before the machine got here; if not, setBandConfig finishes this
        // step.
        if (_haveBandConfig)
            postBandConfigResult();
        else
            setFlags(F_WAIT_CONFIG);
        }

    void hsm_online()
        {
        // The link-setup timer is no longer needed once the machine is online.
        cancel(_linkTimeout);
        setFlags(F_CONNECTED | F_LINK);
        clearFlags(F_CONNECTING);
        // A successful connect resets the reconnect delay.
        _backOff = _initSyncBackOff;
        notifyBandEvent(BandNotification.CONNECTED);
        // Notifications are enabled on the worker after going online; the result is not used.
        _worker.submit(new Runnable()
            {
            @Override
            public void run()
                {
                bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.enableAllNotifications(); } });
                }
            });
        }

    void hsm_post_sync_if_new_data_avail()
        {
        // With no config yet a sync is always posted; otherwise only when the band's last record
        // id is past the stored one, so 120 against 118 syncs and 118 against 118 does not.
        if (_bandState == null || _bandState.lastRecId() > _gen.lastRecordId())
            post(Hand.EV_SYNC);
        }

    /**
     * Foreground: the band pings at the foreground rate, and a sync is asked for at once.
     */
    void hsm_foreground()
        {
        hsm_set_foreground_sync_interval();
        post(Hand.EV_SYNC);
        }

    void hsm_background()
        {
        hsm_set_background_sync_interval();
        }

    void hsm_set_foreground_sync_interval()
        {
        // Queued on the worker, so the rate change waits behind any sync.
        onWorker(new BandCall() { public ErrorCode run(SyncStack s) { return s.enableSyncMePingsAtForegroundRate(); } });
        }

    void hsm_set_background_sync_interval()
        {
        onWorker(new BandCall() { public ErrorCode run(SyncStack s) { return s.enableSyncMePingsAtBackgroundRate(); } });
        }

    private void onWorker(final BandCall call)
        {
        _worker.submit(new Runnable()
            {
            @Override
            public void run()
                {
                // The result is not used.
                bandCall(call);
                }
            });
        }

    /**
     * A band with V2 connection parameters confirms the new interval with a notification; for
     * any other answer, or none in time, the machine goes on with what it has.
     */
    void hsm_connection_interval(final SynchromeshStates.SpeedMode mode)
        {
        // Set before the work is queued, so a confirmation arriving during the exchange already
        // counts.
        setFlags(F_PARAMS_PENDING);
        _worker.submit(new Runnable()
            {
            @Override
            public void run()
                {
                ErrorCode ec = bandCall(new BandCall()
                    {
                    public ErrorCode run(SyncStack s)
                        {
                        switch (mode)
                            {
                            case IFAST:             return (s.setFastestConnectionInterval());
                            case IBG:               return (s.setBackgroundConnectionInterval());
                            case IFASTER_THAN_FAST: return (s.setFasterThanFastConnectionInterval());
                            // Any other mode uses the foreground interval.
                            default:                return (s.setForegroundConnectionInterval());
                            }
                        }
                    });
                // A failed request moves the machine on at once; a sent one waits for the band's
                // notice or PARAMS_TIMEOUT_S seconds, whichever comes first.
                if (ec != ErrorCode.NOERR)
                    signalConnectionParametersChanged();
                else
                    _events.schedule(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            signalConnectionParametersChanged();
                            }
                        }, PARAMS_TIMEOUT_S, TimeUnit.SECONDS);
                }
            });
        }

    /**
     * One sync on the worker queue: records into the database through the stack's DbInserter,
     * dirty settings out to the band. EV_OK or EV_SYNC_FAIL reports the result.
     */
    void hsm_sync(final SynchromeshStates.PowerMode mode)
        {
        // A sync running or already queued makes this a no-op, so a burst of EV_SYNC starts one
        // sync.
        if ((_flags & (F_SYNCING | F_SYNC_QUEUED)) != 0)
            return;
        setFlags(F_SYNC_QUEUED);
        _worker.submit(new Runnable()
            {
            @Override
            public void run()
                {
                ErrorCode ec;
                synchronized (_io)
                    {
                    // Changed under _io, so syncing() turns true only when the stack is really in
                    // use.
                    setFlags(F_SYNCING);
                    clearFlags(F_SYNC_QUEUED);
                    _percentDone = 0;
                    notifyBandEvent(BandNotification.SYNC_START);
                    try
                        {
                        // Rechecked here because the link can drop while the job waits in the
                        // queue.
                        if (!connected())
                            ec = ErrorCode.LOST_COMM;
                        else if (mode == SynchromeshStates.PowerMode.BIGFAST)
                            ec = _syncStack.bigfastSync(_gen, currentLocation());
                        else if (mode == SynchromeshStates.PowerMode.BG)
                            ec = _syncStack.backgroundSync(_gen, currentLocation());
                        else
                            ec = _syncStack.foregroundSync(_gen, currentLocation());
                        }
                    catch (SyncException e)
                        {
                        // The exception carries the error code the stack chose.
                        ec = e.err;
                        }
                    // Cleared before _io is released and before any result event, so the next
                    // hsm_sync is not blocked.
                    clearFlags(F_SYNCING);
                    }
                if (ec == ErrorCode.NOERR)
                    {
                    // Only a big sync clears F_BIGFAST; a successful regular sync leaves a pending
                    // big one in place.
                    if (mode == SynchromeshStates.PowerMode.BIGFAST)
                        clearFlags(F_BIGFAST);
                    _bigfastRetries = 0;
                    _percentDone = 100;
                    notifyBandEvent(BandNotification.SYNC_END_OK);
                    post(Hand.EV_OK);
                    }
                else
                    {
                    log.error("Sync of %s failed: %s", _gen.serial(), ec);
                    notifyBandEvent(BandNotification.SYNC_END_FAIL, ec);
                    post(Hand.EV_SYNC_FAIL);
                    }
                }
            });
        }

    void hsm_retry_bigfast_sync()
        {
        // Example: the first three failures each retry after _initSyncBackOff seconds; the fourth
        // gives up and resets the count.
        if (++_bigfastRetries <= MAX_BIGFAST_RETRIES)
            {
            postAfter(Hand.EV_SYNC, _initSyncBackOff);
            }
        else
            {
            // Give up on the big sync; regular syncs take over.
            _bigfastRetries = 0;
            clearFlags(F_BIGFAST);
            post(Hand.EV_OK);
            }
        }

    /**
     * Sends one slice of the stored firmware; EV_FIRMWARE_FULL asks for the next slice,
     * EV_FIRMWARE_EMPTY ends the download.
     */
    void hsm_download_some_fw()
        {
        _worker.submit(new Runnable()
            {
            @Override
            public void run()
                {
                ErrorCode ec;
                synchronized (_io)
                    {
                    // F_FIRMWARE marks the stack as busy for as long as _io is held.
                    setFlags(F_FIRMWARE);
                    ec = connected() ? _syncStack.sendFirmware() : ErrorCode.LOST_COMM;
                    clearFlags(F_FIRMWARE);
                    }
                if (ec != ErrorCode.NOERR)
                    {
                    log.error("Firmware download to %s failed: %s", _gen.serial(), ec);
                    // A lost link keeps the package for the next connection; any other error drops
                    // it.
                    if (ec != ErrorCode.LOST_COMM)
                        dropMxu();
                    notifyBandEvent(BandNotification.FIRMWARE_DOWNLOAD_FAIL, ec);
                    post(Hand.EV_FIRMWARE_EMPTY);
                    }
                else
                    post(hasMxu() ? Hand.EV_FIRMWARE_FULL : Hand.EV_FIRMWARE_EMPTY);
                }
            });
        }

    /**
     * Programs the band with the stored package. The band reboots afterwards, so the machine
     * reconnects (EV_FIRMWARE_OK); a package with another phase left goes on when the band comes
     * back in its boot loader. The phase run in the boot loader burns and activates the image: it
     * ends the package, as in RecoveryHelper.
     */
    void hsm_parked_for_dfu()
        {
        // Nothing to program without a stored package.
        if (!hasMxu())
            return;
        _worker.submit(new Runnable()
            {
            @Override
            public void run()
                {
                ErrorCode ec;
                synchronized (_io)
                    {
                    setFlags(F_FIRMWARE);
                    // Which phase runs depends on whether the band last reported being in its boot
                    // loader.
                    boolean inBsl = _bandState != null && _bandState.inBSL();
                    ec = _syncStack.reprogramDevice(inBsl);
                    if (ec == ErrorCode.NOERR && inBsl)
                        _syncStack.clearMxu();
                    clearFlags(F_FIRMWARE);
                    }
                if (ec == ErrorCode.NOERR)
                    {
                    // A cleared package means the last phase has run, so completion is reported
                    // once.
                    if (!hasMxu())
                        firmware_download_complete();
                    post(Hand.EV_FIRMWARE_OK);
                    }
                else
                    {
                    log.error("Reprogramming %s failed: %s", _gen.serial(), ec);
                    // Any failure drops the package, unlike a slice in hsm_download_some_fw, which
                    // keeps it on LOST_COMM.
                    dropMxu();
                    notifyBandEvent(BandNotification.FIRMWARE_DOWNLOAD_FAIL, ec);
                    post(Hand.EV_FAIL);
                    }
                }
            });
        }

    void hsm_band_reset()
        {
        // Set before queuing, so resetting() is true while the reset waits on the worker.
        setFlags(F_RESETTING);
        _worker.submit(new Runnable()
            {
            @Override
            public void run()
                {
                ErrorCode ec = bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.resetBand(_gen); } });
                clearFlags(F_RESETTING);
                // The error code reaches listeners as its ResultCode through notifyBandEvent.
                notifyBandEvent(ec == ErrorCode.NOERR ? BandNotification.BAND_RESET_OK : BandNotification.BAND_RESET_FAIL, ec);
                // Set by resetBandAndKill: the machine gets EV_KILL instead of returning to
                // normal.
                if ((_flags & F_KILL_AFTER_RESET) != 0)
                    post(Hand.EV_KILL);
                else
                    post(Hand.EV_OK);
                }
            });
        }

    void hsm_set_advertised_name()
        {
        _worker.submit(new Runnable()
            {
            @Override
            public void run()
                {
                // The name is read from the generator when the job runs, not when it was queued.
                ErrorCode ec = bandCall(new BandCall() { public ErrorCode run(SyncStack s) { return s.setAdvertisedName(_gen.name()); } });
                notifyBandEvent(BandNotification.SET_ADVERTISED_NAME_RESULT, ec);
                }
            });
        }

    void hsm_enter_diag()
        {
        setFlags(F_DIAG);
        }

    void hsm_exit_diag()
        {
        clearFlags(F_DIAG);
        }

    void hsm_ble_off()
        {
        // Only a helper that considered itself linked tells listeners of the disconnect.
        if ((_flags & (F_LINK | F_CONNECTED)) != 0)
            {
            clearFlags(F_LINK | F_CONNECTED | F_CONNECTING);
            notify_disconnect();
            }
        }

    /**
     * Entering or leaving a disabled state; the generator keeps the setting.
     */
    void hsm_disabled(boolean disabled)
        {
        // No change means no database write and no event.
        if (disabled == _gen.syncDisabled())
            return;
        if (disabled)
            _gen.setSyncDisabled();
        else
            _gen.setSyncEnabled();
        // Persisted before listeners are told.
        _asi.genStore().upsertGenerator(_gen);
        notifyBandEvent(disabled ? BandNotification.SYNC_DISABLED : BandNotification.SYNC_ENABLED);
        }

    void hsm_die()
        {
        synchronized (this)
            {
            // Checked and set under the instance lock, so terminate and the machine cannot both
            // run the teardown.
            if ((_flags & F_DEAD) != 0)
                return;
            setFlags(F_DEAD);
            }
        // Timers are cancelled first, so none fires into a dying helper.
        hsm_stop_delay();
        hsm_stop_connect_timeout();
        cancel(_linkTimeout);
        EventBus.get().unsubscribe(_configListener);
        if (_wirelessBand != null)
            {
            // The listener is removed before disconnecting, so the band's disconnect callback does
            // not come back into this helper.
            _wirelessBand.setBandListener(null);
            if (_wirelessBand.getState() != ConnectionState.UNCONNECTED)
                _wirelessBand.disconnect();
            }
        if (_syncStack != null)
            _syncStack.destroy();
        // Listeners hear shDying before the manager releases or deletes the helper.
        for (SyncHelperControl listener : _listeners)
            listener.shDying(this);
        if (_syncHelperControl != null)
            {
            if ((_flags & F_DELETE_ON_DEATH) != 0)
                _syncHelperControl.killMe(this, true);
            else
                _syncHelperControl.releaseMe(this);
            }
        // Shut down last; with F_DEAD set, any event task that still runs finds dispatch a no-op.
        _worker.shutdown();
        _events.shutdown();
        }
    }
