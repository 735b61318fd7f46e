/*
 * Presents a stored User as the band's settings interface. A private constructor copies the
 * record's fields and wraps its profile, goals, alarms, alert and nap in adapters; the setters
 * accept only this package's adapter types. asUserStoreObject rebuilds a new User from the current
 * adapters and fields, so changes reach the store only through that conversion. Time-zone names
 * are resolved against the shared activity store.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.Alert;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.WearLocation;
import com.telnonex.band.DurationSettings;
import com.telnonex.band.SleepConfig;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.MeasurementSite;
import com.telnonex.data.RecordList;
import com.telnonex.data.TimeZoneIdList;
import com.telnonex.data.TimeZoneStore;
import com.telnonex.data.User;

public class UserSettings implements com.telnonex.band.UserSettings {

	private long _id;
	private UserProfile _user;
	private SleepGoal _goal;
	private AlarmSet _alarms;
	private SleepAlertAdapter _alert;
	private NapGoal _nap;
    private String _uuid;
    private long _timestamp;
    private boolean _defaultRecordingNameEnabled;
    private String _recordingNameFormat;
    private boolean _defaultGenNameEnabled;
    private String _genNameFormat;
    private WearLocation _sleepMeasurementSite;
	private boolean _RMREnabled;
	private int _sleepStopStepThreshold;
    private boolean _preferredTimezonesEnabled;
    private TimeZoneIdList _timezoneIdList;

    /**
     * Reached only through createWithUserStoreObject; the snooze duration moves into the alarm
     * set.
     */
    private UserSettings(User urec) {
		_id = urec.id();
		_user = new UserProfile(urec.profile);
		_goal = new SleepGoal(urec.goal);
		_alarms = new AlarmSet(urec.alarms, urec.snoozeDurMins());
		_alert = new SleepAlertAdapter(urec.alert);
		_nap = new NapGoal(urec.nap);
		_uuid = urec.uuid();
		_timestamp = urec.timestamp();
		_defaultRecordingNameEnabled = urec.defaultRecordingNameEnabled();
		_recordingNameFormat = urec.defaultRecordingNameFormat();
		_defaultGenNameEnabled = urec.defaultGenNameEnabled();
		_genNameFormat = urec.defaultGenNameFormat();
		_sleepMeasurementSite = WearLocation.fromValue(urec.sleepMeasurementSite().value());
		_RMREnabled = urec.rmrEnabled();
		_sleepStopStepThreshold = urec.sleepStopStepThreshold();
		_preferredTimezonesEnabled = urec.preferredTimezonesEnabled();
		_timezoneIdList = urec.timezoneIdList();
	}

	@Override
	public com.telnonex.band.UserProfile user() {
		return _user;
	}

	@Override
	public SleepConfig goal() {
		return _goal;
	}

	@Override
	public com.telnonex.band.AlarmSet alarms() {
		return _alarms;
	}

	@Override
	public Alert alert() {
		return _alert;
	}

	@Override
	public DurationSettings nap() {
		return _nap;
	}

	/**
	 * This and the following setters cast to this package's adapters, so other implementations
	 * throw ClassCastException.
	 */
	@Override
	public void setUser(com.telnonex.band.UserProfile user) {
		_user = (UserProfile)user;
	}

	@Override
	public void setGoal(SleepConfig goal) {
		_goal = (SleepGoal)goal;
	}

	@Override
	public void setAlarms(com.telnonex.band.AlarmSet alarms) {
		_alarms = (AlarmSet)alarms;
	}

	@Override
	public void setAlert(Alert alert) {
		_alert = (SleepAlertAdapter)alert;
	}

	@Override
	public void setNap(DurationSettings nap) {
		_nap = (NapGoal)nap;
	}

	@Override
	public WearLocation sleepMeasurementSite() {
		return _sleepMeasurementSite;
	}

	/**
	 * A null or UNSUPPORTED site returns PARAM_ERR and leaves the current site unchanged.
	 */
	@Override
	public ResultCode setSleepMeasurementSite(WearLocation wl) {
		if(wl == null || wl == WearLocation.UNSUPPORTED) return ResultCode.PARAM_ERR;
		_sleepMeasurementSite = wl;
		return ResultCode.OK;
	}

	@Override
	public boolean worldTimezoneSupport() {
		return _preferredTimezonesEnabled;
	}

	@Override
	public ResultCode setWorldTimezoneSupport(boolean enabled) {
		_preferredTimezonesEnabled = enabled;
		return ResultCode.OK;
	}

	/**
	 * Returns names in the order of the stored id list; an empty list gives an empty array.
	 */
	@Override
	public String[] worldTimezonePriorityList() {
		RecordList tzInfoVector = _timezoneIdList.asTZInfoVector();
		String[] ids = new String[tzInfoVector.size()];
		for(int i=0; i<ids.length; i++) {
			ids[i] = tzInfoVector.get(i).name();
		}
		return ids;
	}

	/**
	 * Names that fail to resolve give PARAM_ERR and ids that cannot be set give DB_ERROR; either
	 * way the old list stays, and it is replaced only after both steps succeed.
	 */
	@Override
	public ResultCode setWorldTimezonePriorityList(String[] ids) {
		RecordList timezoneList = new RecordList();
		TimeZoneStore tzs = new TimeZoneStore(ActivityStore2.getInstance());
		if(!tzs.ianaNamesToTZInfoVector(ids, timezoneList))
			return ResultCode.PARAM_ERR;
		if(!tzs.setPersistentIdsOnTZInfoVector(timezoneList))
			return ResultCode.DB_ERROR;
		_timezoneIdList = timezoneList.asIdList();
		return ResultCode.OK;
	}

	public long id() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}

	/**
	 * True when any of the store's dirty flags is set, not just those for this user.
	 */
	@Override
	public boolean needsSync() {
		ActivityStore2 db = ActivityStore2.getInstance();
		return new DataAccessManager(db).generatorsAnyDirty();
	}

	/**
	 * Builds a fresh User each call; the snooze duration comes from the alarm set, so its 255 cap
	 * applies, and the wear site is converted through its numeric value.
	 */
	public User asUserStoreObject() {
		return new User(_id,
				_goal.asUserStoreObject(),
				_alert.asUserStoreObject(),
				_alarms.asUserStoreObject(),
				_alarms.getSnoozeDurationMins(),
				_nap.asUserStoreObject(),
				_user.asUserStoreObject(),
				_uuid,
				_timestamp,
				_defaultRecordingNameEnabled,
				_recordingNameFormat,
				_defaultGenNameEnabled,
				_genNameFormat,
				MeasurementSite.fromValue(_sleepMeasurementSite.value()),
				_RMREnabled,
				_sleepStopStepThreshold,
				_preferredTimezonesEnabled,
				_timezoneIdList);
	}

	public static com.telnonex.band.UserSettings createWithUserStoreObject(User activityPeriods) {
		return new UserSettings(activityPeriods);
	}

}
