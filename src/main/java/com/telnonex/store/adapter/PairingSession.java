/*
 * Adapts a wireless band to the Band interface by forwarding nearly every call to a SyncHelper
 * that SyncHelperManager hands out for a Generator record. Sessions are kept in a static list, so
 * createWithGenerator returns the existing session for a generator's dbid instead of building a
 * second one, while createForRecovery always builds a new session on a recovery helper. Almost all
 * methods test syncHelper for null and fall back to false, -1, null or UN_INIT_ERR, because
 * shDying clears the helper and swaps _rec for a fresh Generator when the helper goes away.
 * Timezone and sync settings are written into _rec and persisted with upsertGenerator, and helper
 * events come back through shNotifyEvent as BandEvents for the listener.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.Diagnostics;
import com.telnonex.band.RecordingInfo;
import com.telnonex.band.SummaryInterval;
import com.telnonex.band.Synchronizer;
import com.telnonex.band.DataFormat.ActivityType;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.ReminderInterval;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.WearLocation;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.common.TriState;
import com.telnonex.m.a.settings.DeviceInfoResponse;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.Generator;
import com.telnonex.data.ProtocolVersion;
import com.telnonex.data.RecordList;
import com.telnonex.data.RecordingCursor;
import com.telnonex.data.RecordingFlags;
import com.telnonex.data.RecordingState;
import com.telnonex.data.RecordingType;
import com.telnonex.data.TimeZoneIdList;
import com.telnonex.data.TimeZoneStore;
import com.telnonex.logging.CentralExecutor;
import com.telnonex.logging.Logger2;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.synchromesh.SyncHelper;
import com.telnonex.synchromesh.SyncHelperControl;
import com.telnonex.synchromesh.SyncHelperManager;

import java.util.ArrayList;

/**
 * <p>This class is a Band representative of a wireless band 
 * that communicates with the device through a SyncHelper.
 */
public class PairingSession extends GeneratorDevice implements Band, SyncHelperControl
{
	private static final Logger2 log = Logger2.getLogger(PairingSession.class);
	
	/**
	 * Every constructed session is added here, recovery sessions included, and the list is only
	 * read or changed while holding its own monitor. Lookups match on the generator dbid and
	 * return the first match, so a recovery session with the same dbid may be the one returned.
	 * term() empties it.
	 */
	private static final ArrayList<PairingSession> singletons = new ArrayList<>();
	
	private SyncHelper syncHelper;
	private WirelessBand band;
	
			
	/**
	 * Needs syncHelper to be assigned already, which is why the constructor calls it after
	 * choosing the helper. A null band is ignored and leaves the helper's current band in place. A
	 * band with an empty UUID is logged and rejected with an AssertionError.
	 */
	private void setWirelessBand(WirelessBand b)
	{
		if(b != null)
		{
			if( b.getUUID().length() == 0 )
			{
				log.warn("In ABWirelessDeviceImpl init, device uuid is not valid");
				throw new AssertionError();
			}
			syncHelper.setWirelessBand(b);
		}
	}
	private PairingSession(Generator g, WirelessBand b) {
		this(g, b, false);
	}
	/**
	 * Steps run in order: pick the normal or recovery helper for g, adopt the helper's generator
	 * as _rec, register as the helper's listener, attach the band, then publish the session in
	 * singletons. Publishing comes last, so a lookup from another thread only sees a session whose
	 * helper is set.
	 */
	private PairingSession(Generator g, WirelessBand b, boolean isRecovery)
	{
		super(g, DatabaseImpl.getSingleton() );
		
		if( isRecovery )
			syncHelper = SyncHelperManager.get().recoveryHelperForGenerator(g);
		else
			syncHelper = SyncHelperManager.get().syncHelperForGenerator(g);
		// _rec is replaced by the helper's generator object, so later reads, ok() checks and
		// upsertGenerator calls all act on the helper's copy.
		_rec = syncHelper.getGen();
		
		syncHelper.addListener(this);
		setWirelessBand(b);
		
		synchronized (singletons)
		{
			singletons.add(this);
		}
	}
	
	@Override
	public boolean connecting()
	{			
		// The null test recurs in every status getter below: once shDying has cleared the helper,
		// each reports false instead of asking the band.
		return syncHelper == null ? false : syncHelper.connecting();
	}
	@Override
	public boolean connected()
	{
		return syncHelper == null ? false : syncHelper.connected();
	}
	
	@Override
	public boolean resetting()
	{
		return syncHelper == null ? false : syncHelper.resetting();
	}
	
	@Override
	public boolean syncEnabled()
	{
		return syncHelper == null ? false : syncHelper.enabled();
	}
	@Override
	public boolean syncing()
	{
		return syncHelper == null ? false : syncHelper.syncing();
	}
	@Override
	public boolean sendingMxu()
	{
		return syncHelper == null ? false : syncHelper.sendingMxu();
	}
	@Override
	public boolean hasMxu()
	{
		return syncHelper == null ? false : syncHelper.hasMxu();
	}
	@Override
	public boolean needsMxu()
	{
		return syncHelper == null ? false : syncHelper.needsMxu();
	}
	
	@Override
	public boolean diagnosticMode() {
		return syncHelper == null ? false : syncHelper.diagnosticMode();
	}
	
	@Override
	public boolean liveStepsMode()
	{
		return syncHelper == null ? false : syncHelper.liveStepsMode();
	}
	@Override
	public boolean vibrateOnLoss() {
		return syncHelper == null ? false : syncHelper.vibrateOnLoss();
	}
	@Override
	public int syncPercentDone() {
		// -1 marks that no helper is attached, set apart from a real progress value.
		return syncHelper == null ? -1 : syncHelper.percentDone();
	}
	@Override
	public int mxuPercentDone() {
		return syncHelper == null ? -1 : syncHelper.mxuPercentDone();
	}
	@Override
	public void setVibrateOnLoss(boolean enable)
	{
		if( syncHelper == null )
			return;
		syncHelper.enableVibrateOnLoss(enable);
	}
	
	@Override
	public ActivityType recordingInProgress()
	{
		if( syncHelper == null )
			return null;
		return syncHelper.recordingInProgress();
	}
	
	// public interface: 

	@Override public String uuid()						{ return syncHelper != null ? syncHelper.wirelessBand().getUUID() : new String(); }		
	/**
	 * Deliberately does nothing; the name is neither stored nor sent.
	 */
	@Override public void setAdvertisedName(String name)	{ }
	@Override public SyncHelper getSyncHelper()			{ return syncHelper; }
	@Override
	public boolean supportsDownloadAndActivate() 
	{
		Generator gen = _rec;
		if(gen == null || !gen.ok())
			log.error("Generator is bad in ABWirelessDeviceImpl.supportsDownloadAndActivate()");
		// True only for a present, ok() generator whose dfuFlavor is
		// SYNC_PROTO_DOWNLOAD_AND_ACTIVATE; a missing or bad generator is logged and gives false.
		return gen != null && gen.ok() && (gen.dfuFlavor() == ProtocolVersion.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE);
		
	}
	@Override
	public Diagnostics diagnostics() {
		return syncHelper == null ? null : syncHelper.diagnostics();
	}
	@Override
	public ResultCode beginHandAlignment(){
		// getResultForError turns the helper's raw error value into a ResultCode. The same
		// null-guard-then-map shape is used by the begin_ and begin methods that follow.
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.beginHandAlignment());
	}
	@Override
	public ResultCode beginCallNotification(){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.watchCallNotification());
	}
	@Override
	public int begin_test_bsl() {
		return syncHelper.set_test_bsl();
	}
	@Override
	public int begin_get_bsl_version() {
		return syncHelper.get_bsl_version();
	}
	@Override
	public ResultCode beginSetGPSFix(){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.GPS_is_fix());
	}
	@Override
	public ResultCode begin_set_firstbutton(int position) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_firstbutton(position));
	}
	@Override
	public ResultCode begin_set_declinaison(int decl) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_declinaison_watch(decl));
	}
	@Override
	public ResultCode begin_set_backlight(int backlight) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_backlight_watch(backlight));
	}
	@Override
	public ResultCode begin_set_backlight_intensity(int backlight) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_backlight_intensity_watch(backlight));
	}

	@Override
	public ResultCode begin_set_autostartsleep(int autostartsleep) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_autostartsleep(autostartsleep));
	}

	@Override
	public ResultCode begin_set_altitude_calibration(int alt) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_altitude_calibration(alt));
	}

	@Override
	public void beginCompassCalibration(){
		syncHelper.StartCompassCalibration();

	}
	@Override
	public void stopCompassCalibration(){
		syncHelper.StopCompassCalibration();

	}
	@Override
	public ResultCode begin_config_ui(ArrayList ui, int position) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_config_ui(ui, position));
	}

	@Override
	public void stop_sync(){
		syncHelper.stop_sync();

	}

	@Override
	public ResultCode begin_pair_hrm_device(String pair_hrm_device, int position) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_pair_hrm_device(pair_hrm_device, position));
	}
	@Override
	public DeviceInfoResponse begin_get_hrm_device(){
		return syncHelper.get_hrm_device();

	}

	@Override
	public ResultCode begin_config_notif(ArrayList notif, int position, String message, String outward_key) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_config_notif(notif, position, message, outward_key));
	}

	@Override
	public ResultCode begin_set_pressure_calibration(int pressure) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_pressure_calibration(pressure));
	}
	@Override
	public int read_altitude_calibration() {
		return syncHelper.read_altitude_calibration();
	}
	@Override
	public int read_pressure_calibration() {
		return syncHelper.read_pressure_calibration();
	}
	@Override
	public String read_nordic_serial_number(){
		return syncHelper.read_Nordic_serial_number();

	}

	@Override
	public ResultCode begin_set_metric_temp_timeformat_watch(){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_metric_temp_timeformat_watch());
	}
	public void begin_watch_serialization(){
		syncHelper.serialize_watch();
	}

	@Override
	public ResultCode begin_enable_bip_notification(int bip_notif) {
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_enable_bip_notification(bip_notif));
	}
	@Override
	public ResultCode begin_enable_gps(int position){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_enable_gps(position));
	}
	@Override
	public int begin_get_countup(){
		return syncHelper.get_countup();
	}
	@Override
	public ResultCode begin_set_countup(int time){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_countup(time));
	}
	@Override
	public ResultCode begin_set_countdown(int time){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_countdown(time));

	}
	@Override
	public int begin_get_countdown(){
		return syncHelper.get_countdown();
	}
	@Override
	public ResultCode begin_set_secondbutton(int sdbutton){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_secondbutton(sdbutton));
	}
	@Override
	public ResultCode begin_set_thirdbutton(int thrdbutton){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_thirdbutton(thrdbutton));
	}
	@Override
	public ResultCode begin_set_fourbutton(int frbutton){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_fourbutton(frbutton));
	}
	@Override
	public ResultCode begin_set_duration(int duration){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_duration(duration));
	}
	public ResultCode begindisablepairing_request(){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.watchdisablepairingrequest());

	}
	@Override
	public ResultCode begin_set_register_32(int register32){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.set_register_32(register32));
	}
	@Override
	public ResultCode beginSMSNotification(){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.watchSMSNotification());
	}
	@Override
	public ResultCode beginkilldirect_v30(){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.killdirect_v30());
	}
	@Override
	public ResultCode beginkilldirect_v18(){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.killdirect_v18());
	}
	@Override
	public ResultCode beginsetpower3(){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.setpower3());
	}
	@Override
	public ResultCode beginsetpower2(){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.setpower2());
	}
	public ResultCode beginsignalpower(){
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.setsignalpower());
	}

	@Override
	public ResultCode adjustHandAlignmentBySteps(SummaryInterval idx, byte ticks)
	{
		return syncHelper == null ?
			ResultCode.UN_INIT_ERR : ResultCode.getResultForError(syncHelper.adjustHandAlignment(idx, ticks));
	}
	@Override
	public ResultCode adjustHandAlignmentByDegrees(SummaryInterval idx, int degrees)
	{
		// Converts an angle into hand steps and sends it as a signed byte through the same call
		// that adjustHandAlignmentBySteps uses.
		if( syncHelper == null )
			return ResultCode.UN_INIT_ERR;
		int stepsPer360;
		switch(idx)
		{
		// Hour and day hands take 120 steps per turn, 3 degrees a step; minute and progress hands
		// take 180, 2 degrees a step. Any other interval is a PARAM_ERR.
		case DAY:
		case HOUR:
			stepsPer360 = 120;
			break;
		case MINUTE:
		case PROGRESS:
			stepsPer360 = 180;
			break;
		default:
			return ResultCode.PARAM_ERR;
		}
		// Integer division truncates toward zero. HOUR at 90 degrees gives 90*120/360 = 30 steps;
		// HOUR at -2 degrees gives -240/360 = 0.
		int steps = (degrees * stepsPer360)/360;
		//
		// truncation to zero is not what we want.
		// 
		if( steps == 0 )
			return ResultCode.PARAM_ERR;
		// The result must fit the signed byte cast below. HOUR at 400 degrees gives 133 and is
		// refused; MINUTE at 255 gives 127 and passes, and MINUTE at 256 gives 128 and is refused.
		if( steps < -128 || steps > 127 )
			return ResultCode.PARAM_ERR;
		return ResultCode.getResultForError(syncHelper.adjustHandAlignment( idx, (byte)steps ));
	}
	@Override
	public ResultCode saveHandAlignment()
	{
		return syncHelper == null ?
				ResultCode.UN_INIT_ERR :
					ResultCode.getResultForError(syncHelper.saveHandAlignment());
	}
	
	@Override
	public boolean worldTimezoneSupport()
	{
		// Reads the tri-state preference collapsed to a boolean; this call does not check
		// _rec.ok().
		return _rec.preferredTimezonesEnabled().bool();
	}
	@Override
	public ResultCode setWorldTimezoneSupport( boolean worldTimezoneSupport )
	{
		// A generator that is not ok() is refused before anything is changed.
		if( !_rec.ok() )
			return ResultCode.GENERAL_ERROR;
		_rec.setPreferredTimezonesEnabled(worldTimezoneSupport);
		// The in-memory record is already updated at this point, so a DB_ERROR still leaves _rec
		// holding the new value. A return of 0 from upsertGenerator is treated as a failed write.
		if( 0 == _database.astore().genStore().upsertGenerator(_rec) )
		{
			log.error("Attempt to write updated PreferredTimezonesEnabled failed");
			return ResultCode.DB_ERROR;
		}
		return ResultCode.OK;
	}
	@Override
	public ResultCode resetWorldTimezoneSupport()
	{
		if( !_rec.ok() )
			return ResultCode.GENERAL_ERROR;
		// UNSET_FALSE puts the preference back to its unset state, which is not the same as an
		// explicit false.
		_rec.setPreferredTimezonesEnabled(TriState.UNSET_FALSE);
		if( 0 == _database.astore().genStore().upsertGenerator(_rec) )
		{
			log.error("Attempt to write updated PreferredTimezonesEnabled failed");
			return ResultCode.DB_ERROR;
		}
		return ResultCode.OK;
	}
	@Override
	public String[] worldTimezonePriorityList()
	{
		// Maps the stored timezone ids to their names, keeping their order; an empty stored list
		// yields an empty array.
		RecordList tzInfoVector = _rec.preferredTimeZoneIdList().asTZInfoVector();
		String result[] = new String[tzInfoVector.size()];
		for( int i=0; i<result.length; i++ )
			result[i]=tzInfoVector.get(i).name();
		return result;
	}
	@Override
	public ResultCode setWorldTimezonePriorityList( String[] tzPriorityList )
	{
		RecordList tzInfoVector = new RecordList();
		// Builds its own TimeZoneStore on ActivityStore2 instead of going through _database.
		TimeZoneStore tzStore = new TimeZoneStore(ActivityStore2.getInstance());

		// A name that cannot be resolved gives PARAM_ERR, and failing to assign persistent ids
		// gives DB_ERROR. In both cases _rec is left untouched, because the record is only changed
		// once both steps succeed.
		if( !tzStore.ianaNamesToTZInfoVector(tzPriorityList, tzInfoVector) )
			return ResultCode.PARAM_ERR;
		
		if( !tzStore.setPersistentIdsOnTZInfoVector(tzInfoVector) )
			return ResultCode.DB_ERROR;
		
		_rec.setPreferredTimeZoneIdList(tzInfoVector.asIdList());		
		if( 0 == _database.astore().genStore().upsertGenerator(_rec) )
		{
			log.error("Attempt to write updated PreferredTimeZoneIdList failed");
			return ResultCode.DB_ERROR;
		}
		return ResultCode.OK;	
		
	}	
	@Override
	public ResultCode resetWorldTimezonePriorityList()
	{
		// Resetting stores an empty id list and persists it, with no ok() check on _rec.
		TimeZoneIdList newList = new TimeZoneIdList();
		_rec.setPreferredTimeZoneIdList(newList);
		if( 0 == _database.astore().genStore().upsertGenerator(_rec) )
		{
			log.error("Attempt to write updated PreferredTimeZoneIdList failed");
			return ResultCode.DB_ERROR;
		}
		return ResultCode.OK;
	}

	// synchronizer interfacing:
	private void notifySyncBegin()
	{
		// Runs on the central executor, off the caller's thread. The same SYNC_START event goes
		// first to this session's listener and then to the Synchronizer's band event listener.
		CentralExecutor.getCentralExecutor().submit(new Runnable()
		{		
			@Override public void run()
			{
				BandEvent event = BandEvent.createWithEvent(BandNotification.SYNC_START, PairingSession.this);
				listener.bandEvent(event);
				Synchronizer.getSynchronizer().bandEventListener().bandEvent(event);
			}
		});
	}
	
	
	public static PairingSession createWithGenerator(Generator gen, WirelessBand band)
	{
		// The search and the possible construction happen under one lock, so two callers asking
		// for the same dbid get one session. The constructor's own lock on singletons is
		// re-entrant for this thread.
		synchronized(singletons)
		{
			for(PairingSession device : singletons)
			{
				if( device._rec.dbid() == gen.dbid() )
				{
					// An existing session gets the new band; a null band leaves its current band
					// as it was.
					device.setWirelessBand(band);
					return device;
				}
			}
			return new PairingSession(gen, band);
		}
	}
	
	/**
	 * Same lookup without a band; a new session is created with no band attached.
	 */
	public static PairingSession createWithGenerator(Generator gen)
	{
		synchronized(singletons)
		{
			for(PairingSession device : singletons)
			{
				if( device._rec.dbid() == gen.dbid() )
				{
					return device;
				}
			}
			return new PairingSession(gen, null);
		}
	}
	
	/**
	 * Skips the lookup and always builds a fresh session on the recovery helper, which the
	 * constructor still adds to singletons.
	 */
	public static PairingSession createForRecovery(Generator gen, WirelessBand band)
	{
		return new PairingSession(gen, band, true);
	}
	
	/**
	 * Only forgets the tracked sessions; later create calls build new ones.
	 */
	public static void term()
	{
		synchronized(singletons)
		{
			singletons.clear();
		}
	}
	
	WirelessBand wirelessBand()
	{
		return syncHelper == null ? null : syncHelper.wirelessBand();
	}
	
	
	
	@Override
	public void shNotifyEvent(SyncHelper sh, BandNotification bn, Object... args)
	{
		if( listener != null )
		{
			// Only the first two extra arguments travel in the event, and absent ones become null;
			// any further arguments are dropped.
			Object a = args.length > 0 ? args[0] : null;
			Object b = args.length > 1 ? args[1] : null;
			BandEvent event = BandEvent.createWithEvent(bn, this, a, b);
			listener.bandEvent(event);
		}
	}
	@Override
	public void shDying(SyncHelper sh)
	{
		// Only the helper this session holds may announce its death; any other helper triggers an
		// AssertionError.
		if( syncHelper != sh )
		{
			throw new AssertionError();
		}
		// After this, syncHelper is null, so the null-guarded methods return their fallback
		// results.
		_rec = new Generator();//make a bad Generator
		syncHelper = null;
	}
	
	
	
		
	@Override
	public ResultCode setSleepMeasurementSite(WearLocation site)
	{
		// The base class validates and stores the site. Only on OK, and only with a helper
		// attached, is a sync requested.
		ResultCode result = super.setSleepMeasurementSite(site);
		if( result == ResultCode.OK )
		{
			if( syncHelper != null )
				syncHelper.sync();
		}
		return result;
	}
	
	// sync driver:
	@Override
	public void sync()
	{
		if( syncHelper != null )
			syncHelper.sync();
	}
	public void begin()
	{
		if( syncHelper != null )
			syncHelper.begin();
	}
	public void connectabilityUpdated(Generator g)
	{
		if( syncHelper != null )
			syncHelper.connectabilityUpdated(g);
	}
	
	// generator manipulation:
	@Override
	public void setSyncEnabled(boolean v)
	{
		// The generator flag is updated and upserted even without a helper, and the upsert result
		// is not checked. The helper is then enabled or disabled to match.
		if( v )
		{
			Generator gc = _rec;
			gc.setSyncEnabled();
			_database.astore().genStore().upsertGenerator(gc);
			if( syncHelper != null )
				syncHelper.enable();
		}else {
			Generator gc = _rec;
			gc.setSyncDisabled();
			_database.astore().genStore().upsertGenerator(gc);
			if( syncHelper != null )
				syncHelper.disable();
		}
	}
	@Override
	public ResultCode resetBandDeleteDevice()
	{
		if(syncHelper == null	 )
			return ResultCode.UN_INIT_ERR;
		return syncHelper.resetBandAndKill();
	}
	
	@Override
	public ResultCode resetBand()
	{
		if(syncHelper == null	 )
			return ResultCode.UN_INIT_ERR;
		return syncHelper.resetBand();
	}

	
	@Override
	public ResultCode startRecordingOfType(ActivityType type)
	{
		if(syncHelper == null	 )
			return ResultCode.UN_INIT_ERR;
		return syncHelper.startRecordingOfType(type);
	}

	@Override
	public ResultCode stopRecording()
	{
		if(syncHelper == null	 )
			return ResultCode.UN_INIT_ERR;
		return syncHelper.stopRecording();
	}
	
	@Override
	public ResultCode enableLiveStepData(boolean enabled)
	{
		if(syncHelper == null	 )
			return ResultCode.UN_INIT_ERR;
		return syncHelper.enableLiveStepData(enabled);
	}
	
	@Override
	public ResultCode limitSyncDataToDaysPast(int days)
	{
		if( syncHelper == null)
			return ResultCode.UN_INIT_ERR;
		return syncHelper.limitSyncDataToDaysPast(days);
	}
	
	@Override
	public ResultCode playUserAlert(int value)
	{
		if( syncHelper == null)
			return ResultCode.UN_INIT_ERR;
		// Values below 10 are forwarded, negatives included; for example 9 plays and 10 gives
		// PARAM_ERR.
		if( value < 10 )
			return syncHelper.playUserAlert(value);
		else
			return ResultCode.PARAM_ERR;
	}
	@Override
	public ResultCode dismissAlarmWithSnooze(boolean snooze)
	{
		if( syncHelper == null)
			return ResultCode.UN_INIT_ERR;
		return syncHelper.dismissAlarmWithSnooze(snooze);
	}
	
	@Override
	public ResultCode downloadFirmwareFromMxuPackage(byte[] pkg)
	{
		// Support is checked first, so even a cancel request on an unsupported device returns
		// UNSUPPORTED_DEVICE.
		if( !supportsDownloadAndActivate() )
			return ResultCode.UNSUPPORTED_DEVICE;
		// A null package means cancel the current download, and the cancel always reports OK.
		if( pkg == null )
		{
			syncHelper.cancelFirmwareDownload();
			return ResultCode.OK;
		}
		return syncHelper.downloadMxu(pkg);
	}
	@Override
	public ResultCode activateFirmware()
	{
		return supportsDownloadAndActivate() ? syncHelper.activateFirmware() : ResultCode.UNSUPPORTED_DEVICE;
	}
	
	@Override
	public ResultCode updateDeviceWithMxuPackage(byte[] mxuPackage)
	{
		return syncHelper.reprogramDevice(mxuPackage);
	}
	
	
	@Override
	public void setBackgroundSyncInterval(ReminderInterval interval)
	{
		// The interval is global on Synchronizer and is not tied to this band.
		Synchronizer.setBackgroundSyncInterval(interval);
	}
	@Override
	public ReminderInterval backgroundSyncInterval()
	{
		return Synchronizer.backgroundSyncInterval();
	}
	
	@Override
	public ResultCode setMattressCalibrationEnabled(boolean calibMode)
	{
		return calibMode ? syncHelper.enableMattressCalibrationMode() : syncHelper.disableMattressCalibrationMode();
	}
	
	@Override
	public RecordingInfo inProgressRecording() 
	{
		RecordingInfo rec = null;
		
		Generator g = _rec;
		// Looks for timed, sleep or nap recordings of this generator that are in progress or
		// paused. No match gives null. More than one match, or a generator that is not ok(),
		// raises an AssertionError.
		if(g.ok() )
		{
			ArrayList<RecordingType> rtypes = new ArrayList<>();
			rtypes.add(RecordingType.TIMED);
			rtypes.add(RecordingType.SLEEP);
			rtypes.add(RecordingType.NAP);
			ArrayList<RecordingState> rstates = new ArrayList<>();
			rstates.add(RecordingState.IN_PROGRESS);
			rstates.add(RecordingState.PAUSED);
			RecordingCursor rc = ActivityStore2.getInstance().recordingStore().getRecordings( rtypes, 0, 0, Integer.MAX_VALUE, 0, false, false, RecordingFlags.DEFAULT_FETCH, rstates, g.dbid() );
			
			if( rc.moveToFirst() )
			{
				// The stored recording is wrapped for callers using the database singleton. Moving
				// to a second row is only used to detect a duplicate.
				rec = Recording.createWithRecording(rc.recording(), DatabaseImpl.getSingleton());
				if( rc.moveToNext() )
					throw new AssertionError("Multiple in progress recordings detected!!  Uh Oh");
			}
		} else {
			throw new AssertionError("Where is the generator?");
		}
		

		return rec;
	}

	
	
}
