/*
 * Keeps a host-side step calibration table and the band's copy in step for one user and one band,
 * deciding what to do from the stamp that each side stores with its table. A stamp is zero (no
 * table), a profile digest (a nonzero value that fits in 16 bits) or epoch seconds. calibrate()
 * reads the host stamp from the store and the band stamp from a hello call, then picks an opcode
 * string from program_array. It runs that string one character at a time against the shared
 * calibrator field and an rc register. The primitive methods build, load, adjust, send and save
 * that one working table, so each opcode sees what the one before it left.
 */
package com.telnonex.synchromesh;

import com.telnonex.band.BuildInfo;
import com.telnonex.calibration.StepCalibrator;
import com.telnonex.calibration2.CalibrationUploader;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.RecordingCursor;
import com.telnonex.data.RecordingHistogram;
import com.telnonex.data.TimedRecording;
import com.telnonex.data.User;
import com.telnonex.data.UserProfile;
import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;

import java.util.ArrayList;
import java.util.Date;

public class CalibrationManager {
	/**
	 * Zero is kept apart as "no table"; any other value with bits above the low 16 is treated as
	 * epoch seconds, e.g. 0x1234 is a digest but 0x10000 is not.
	 */
	public static boolean isDigest(long calTimeStamp) {
		return (calTimeStamp != 0) && ((calTimeStamp & ~0x0000FFFFL) == 0);
	}
	private static boolean isNotDigest(long calTimeStamp) {
		return !isDigest(calTimeStamp);
	}
	/**
	 * Shows 0 as "0", epoch seconds as a date and a digest as AK(0x...), so log lines show which
	 * of the three stamp kinds each side holds.
	 */
	private String debugPrintCalTime(int calTimeStamp) {
		return (calTimeStamp == 0)  ?  "0": (isNotDigest(calTimeStamp))  ?  debugPrintEpoch(calTimeStamp)  :  String.format("AK(0x%X)", calTimeStamp & 0xFFFF);
	}
	private String debugPrintEpoch(int calTimeStamp) {
		return new Date(1000l * (long)calTimeStamp).toString();
	}

	/**
	 * Turns height, weight, age and gender into a CRC that goes in the stamp slot in place of a
	 * time, so a table built only from the profile can be recognised later by recomputing the
	 * digest.
	 */
	private class ProfileDigest {
		private int crc;
		public int asTime() { return crc; }
		public ProfileDigest(int h, int w, int a, boolean isFemale) {
			init(h, w, a, isFemale);
		}
		public ProfileDigest(StepCalibrator calData) {
			UserProfile p = new UserProfile();
			userConfigFromCalibrator(calData, p);
			init((int)p.heightInches(), (int)p.weightPounds(), p.age(), p.isFemale());
		}
		public ProfileDigest(UserProfile p) {
			init((int)p.heightInches(), (int)p.weightPounds(), p.age(), p.isFemale());
		}
		private void init(int h, int w, int a, boolean isFemale) {
			// Weight takes two bytes, low then high, so weights above 255 still count; height and
			// age are cut to one byte each, and gender is a fixed marker byte.
			byte[] buf = new byte[] { (byte)(w & 0xFF), (byte)((w >> 8) & 0xFF), (byte) h, (byte) a, (byte)(isFemale ? 0xA5 : 0x5A) };
			crc = BinaryUtils.crc(buf);
			log.info("digest h/w/a/g: %d/%d/%d/%c -. 0x%X / %d", h, w, a, isFemale ? 'F' : 'M', crc & 0xFFFF, crc & 0xFFFF);
		}
	};

	/**
	 * Each constructor runs initialize(), which builds a default table from the user's stored
	 * profile, so the calibrator is never left empty; a missing user makes it throw
	 * AssertionError.
	 */
	public CalibrationManager(long userId, BandServices s, ActivityStore2 store, long deviceId, BandServices.Timeout... timeout) {
		this.userId = userId;
		services = s;
		activityStore = store;
		generatorId = deviceId;
		calPendingStore = new DataAccessManager(store);
		// Only the first extra timeout is used; with none given, a default Timeout is made.
		if (timeout.length > 0)
			transport = timeout[0];
		else
			transport = new BandServices.Timeout();

		ErrorCode ec = initialize();
		if (ec != ErrorCode.NOERR)
			throw new AssertionError();
	}

	/**
	 * Passes null services and device id 0, so ok() is false and any opcode or method that calls
	 * the band cannot be used on such an instance.
	 */
	public CalibrationManager(ActivityStore2 store) {
		this(store.userStore().defaultUserId(), (BandServices)null, store, 0);
	}

	ErrorCode initialize() {
		return primitiveBuildDefaultTable();
	}

	public boolean ok() {
		return services != null && userId != 0 && generatorId != 0;
	}

	/**
	 * Returns the calibrator's calorie figure for the given pace and step distance.
	 */
	public double getCalories(double pace, double stepDistanceM) {
		return calibrator.getCalories(pace, stepDistanceM);
	}
	ErrorCode calibrate() { return calibrate(false); }

	/**
	 * Passing true skips the hello call, so bandTime stays 0 and the program is chosen as if the
	 * band held no table.
	 */
	ErrorCode calibrate(boolean testingFakeOLD_AKDevice) {
		log.info(" begin");
		ErrorCode ec = ErrorCode.NOERR;
		BandServices.HelloInfo hi = new BandServices.HelloInfo();
		int[] sidebarState = new int[1];

		// The host stamp is read only when a saved table exists; otherwise it stays 0, which means
		// "no host table" to the program tables.
		if (activityStore.getCalibrationStateLengthForUser(userId) != 0)
			sidebarState[0] = (int)activityStore.getStrideTableTimestampForUser(userId);

		int bandTime = 0;
		if (!testingFakeOLD_AKDevice) {
			ec = services.hello(hi, transport);
			if (ec != ErrorCode.NOERR)
				return ec;
			bandTime = hi.calibrationTimeStampUtc;
		}

		int pendingRecordingCount = activityStore.recordingStore().calibrationPendingCount(generatorId);
		// Example: host 0, band 0 and no pending recordings give state 1, "DASW": build the
		// default table, put its profile digest in rc, send it with that stamp, then save it with
		// the same stamp.
		String program = getTable1Program(sidebarState[0], bandTime, pendingRecordingCount);

		// Run the selected program one opcode character at a time.
		int k = 0, rc = 0;
		do {
			char c = program.charAt(k++);
			switch (c) {
			case 'D':
				ec = primitiveBuildDefaultTable();
				break;
			case 'C':
				ec = primitiveCalibrate();
				break;
			// Loads the band's own table into the calibrator and takes its stamp, so a following W
			// saves the band's table and stamp on the host.
			case 'G':
				int[] bt = new int[1];
				ec = primitiveGetBandTime(bt);
				rc = bt[0];
				break;
			// rc is only updated when the load succeeds; the load may swap a stale host digest for
			// a fresh one.
			case 'H':
				ec = primitiveLoadHost(sidebarState);
				if (ec == ErrorCode.NOERR)
					rc = sidebarState[0];
				break;
			case 'S':
				ec = primitiveSend(rc);
				break;
			case 's':
				// send only when both sides hold differing digests
				if (isDigest(rc) && isDigest(bandTime)) {
					if (rc != bandTime) {
						log.info("AK digest mismatch. Send. %s != %s", debugPrintCalTime(rc), debugPrintCalTime(bandTime));
						ec = primitiveSend(rc);
					} else {
						log.info(" AK digests match. DO NOTHING.");
					}
				} else {
					log.error("sidebarState or bandTime are not digests");
				}
				break;
			case 'W':
				ec = primitiveWriteToDb(rc);
				break;
			// Stamps the table with the current epoch seconds, so after C the S and W that follow
			// mark both copies with the same new time.
			case 'N':
				rc = (int)(System.currentTimeMillis() / 1000);
				break;
			// Digests the profile read back from the calibrator's summary, not from the user
			// record.
			case 'A':
				ProfileDigest s = new ProfileDigest(calibrator);
				rc = s.asTime();
				break;
			case '\0':
				break;
			// Swaps in a state 19-24 program and restarts at its first opcode; the host and band
			// stamps passed in are those read at the start of this method.
			case '2':
				program = getTable2Program(sidebarState[0], bandTime, pendingRecordingCount);
				k = 0;
				break;
			default:
				log.error("bad opcode");
			}
		} while (k != program.length() && ec == ErrorCode.NOERR);

		if (ec == ErrorCode.NOERR)
			log.info(" Successful exit. Changes saved.");
		else
			log.info(" ERROR exit code " + ec.getCode() + " (" + ec.toString() + ").");

		return ec;
	}

	/**
	 * Works on a local calibrator, not the shared field, so the adjusted table is not kept; only
	 * performCalibration's result comes back.
	 */
	boolean tryCalibrateWithRecording(ActivityStore2 db, long userId, TimedRecording tr) {
		log.info("tryCalibratreWithRecording(" + tr.dbid() + ", " + tr.getDistanceM() + ")");
		StepCalibrator calibrator = new StepCalibrator();
		if (activityStore.getCalibrationStateLengthForUser(userId) != 0) {
			byte[] state = activityStore.getCalibrationStateBytesForUser(userId);
			if (state == null)
				return false;
			if (!calibrator.loadTableData(state))
				return false;
		} else {
			// not loaded/initialized.  just build a new table.
			User user = activityStore.userStore().getUserById(userId);
			if (user == null)
				return false;

			calibrator.reset();
			calibrator.buildTable((int)user.profile.heightInches(), (int)user.profile.weightPounds(), user.profile.age(), user.profile.isFemale());
		}

		// The distance is passed in whole centimetres, e.g. 1.5 km gives 150000.
		calibrator.startCalibrationAdjust((int)(tr.getDistanceM() * 100.0), true);

		for (RecordingHistogram h : tr.getHistogram(activityStore))
			if (h.getSteps() > 0)
				calibrator.setCalibrationHistogramEntry(h.getCadence(), h.getSteps());

		boolean ret = calibrator.performCalibration();
		log.info("tryCalibrateWithRecording() returns " + (ret ? "TRUE" : "FALSE"));
		return ret;
	}

	/**
	 * Reads calibration for user id 1.
	 */
	public static StepCalibrator getMotionCalibrationForUser(ActivityStore2 db) {
		return getMotionCalibrationForUser(db, 1);
	}

	/**
	 * Returns the saved table if there is one, else a fresh table from the user's profile, or null
	 * if the bytes are missing, fail to load, or the user does not exist.
	 */
	public static StepCalibrator getMotionCalibrationForUser(ActivityStore2 db, long userId) {
		StepCalibrator calibrator = new StepCalibrator();

		if (db.getCalibrationStateLengthForUser(userId) != 0) {
			byte[] state = db.getCalibrationStateBytesForUser(userId);
			if (state == null)
				return null;
			if (!calibrator.loadTableData(state))
				return null;
		} else {
			// not loaded/initialized.  just build a new table.
			User user = db.userStore().getUserById(userId);
			if (user == null)
				return null;

			calibrator.reset();
			calibrator.buildTable((int)user.profile.heightInches(), (int)user.profile.weightPounds(), user.profile.age(), user.profile.isFemale());
		}
		return calibrator;
	}

	/**
	 * Rebuilds the host table from the current profile and saves it under its new digest; it does
	 * not talk to the band.
	 */
	public boolean userProfileChanged() {
		int[] sidebarState = new int[1];
		if (activityStore.getCalibrationStateLengthForUser(userId) != 0)
			sidebarState[0] = (int)activityStore.getStrideTableTimestampForUser(userId);

		// Only a digest stamp is tied to the profile, so a table calibrated from recordings (epoch
		// stamp) is left alone and false is returned.
		if (!isDigest(sidebarState[0]))
			// it could be 0 or a RTC timestamp
			return false;

		ErrorCode ec = primitiveBuildDefaultTable();
		if (ec != ErrorCode.NOERR)
			return false;

		ProfileDigest pd = new ProfileDigest(calibrator);
		ec = primitiveWriteToDb(pd.asTime());
		return ec == ErrorCode.NOERR;
	}
	
	/**
	 * Resets the shared calibrator and builds it from the stored profile, throwing away any loaded
	 * or adjusted entries.
	 */
	ErrorCode primitiveBuildDefaultTable() {
		User user = activityStore.userStore().getUserById(userId);
		if (user == null)
			return ErrorCode.DB_ERROR;

		log.info("resetting calibrator with h/w/a/s (%d, %d, %d, %c)", (int)user.profile.heightInches(), (int)user.profile.weightPounds(), user.profile.age(), user.profile.isFemale() ? 'F' : 'M');
		calibrator.reset();
		calibrator.buildTable((int)user.profile.heightInches(), (int)user.profile.weightPounds(), user.profile.age(), user.profile.isFemale());

		return ErrorCode.NOERR;
	}

	/**
	 * Applies every pending recording of this band to the shared table in turn, so each adjustment
	 * builds on the one before.
	 */
	private ErrorCode primitiveCalibrate() {
		RecordingCursor rc = activityStore.recordingStore().calibrationPendingRecordings(generatorId);
		if (rc == null)
			return ErrorCode.DB_ERROR;

		// An empty cursor counts as an error, so C fails when nothing is pending; the programs
		// with C are only chosen when the pending count is nonzero.
		if (!rc.moveToFirst()) {
			rc.close();
			return ErrorCode.DB_ERROR;
		}
		
		do {
			TimedRecording tr = (TimedRecording)rc.recording();
			ArrayList<RecordingHistogram> hist = tr.getHistogram();
			// In this do-while, continue jumps to moveToNext, so a recording with no histogram is
			// skipped without ending the loop.
			if (hist.size() == 0) {
				log.warn("ABCal: Recording " + tr.dbid() + " has no histogram. Skip");
				continue;
			}

			// Uses the calibrated distance in centimetres; histogram buckets with zero steps are
			// left out.
			calibrator.startCalibrationAdjust((int)(tr.getCalibratedDistanceM() * 100.0), true);

			for (RecordingHistogram h : hist)
				if (h.getSteps() > 0)
					calibrator.setCalibrationHistogramEntry(h.getCadence(), h.getSteps());

			calibrator.performCalibration();
			// Upload the adjusted table for each recording.
			CalibrationUploader.uploadCalibrationToServer(BuildInfo.getVersionString(), CalibrationUploader.UploadType.INDOOR_CAL, calibrator.getPackedTableData());
		} while (rc.moveToNext());
		
		rc.close();
		// Pending marks are cleared only after every recording has been applied and the cursor
		// closed.
		if (!calPendingStore.clearCalPendingRecordings(generatorId))
			return ErrorCode.DB_ERROR;
		return ErrorCode.NOERR;
	}
	
	private ErrorCode primitiveGetBandTime(int[] bandTime) {
		ErrorCode ec = ErrorCode.NOERR;
		log.info(" Pulling band's stride table");

		StrideTable st = new StrideTable();
		ec = services.getCalibrationTable(st, transport);
		if (ec != ErrorCode.NOERR)
			return ec;

		ec = putIntoCalibrator(st);
		if (ec != ErrorCode.NOERR)
				return ec;
		// The stamp is written back only when the caller gives an array for it.
		if (bandTime != null)
			bandTime[0] = st.timestamp;
		return ec;
	}
	
	/**
	 * Loads the saved host table; if its stamp is a digest, checks that the profile stored in the
	 * table still matches the user, and rebuilds when it does not.
	 */
	private ErrorCode primitiveLoadHost(int[] sidebarState) {
		if (sidebarState == null)
			return ErrorCode.PARAM_ERR;

		ErrorCode ec = ErrorCode.NOERR;
		log.info(" Load saved host calibration state");

		activityStore.getCalibrationStateLengthForUser(userId);
		byte[] state = activityStore.getCalibrationStateBytesForUser(userId);
		if (state == null)
			return ErrorCode.DB_ERROR;
		// Bytes that do not load as a table give BAD_USER_CAL_STATE rather than DB_ERROR.
		if (!calibrator.loadTableData(state)) {
			log.error("ABCal: Maybe using Android DB with HIDsUP or vice-versa?");
			return ErrorCode.BAD_USER_CAL_STATE;
		}

		if (isDigest(sidebarState[0])) {
			log.info(" Have AK blob. Check current profile against it.");
			// user changed, retest digest
			User user = activityStore.userStore().getUserById(userId);
			if (user == null)
				return ErrorCode.DB_ERROR;

			final UserProfile profile = new UserProfile();
			userConfigFromCalibrator(calibrator, profile);

			if (userRecsAreNotEqual(user.profile, profile)) {
				log.info(" user's profile does not match saved host AK cal blob, rebuild");
				ec = primitiveBuildDefaultTable();
				if (ec != ErrorCode.NOERR)
					return ec;

				// The new digest replaces the caller's host stamp, so later S or W opcodes send
				// and save the rebuilt table under it.
				ProfileDigest pd = new ProfileDigest(user.profile);
				sidebarState[0] = pd.asTime();
			} else {
				log.info("User profile still matches saved AK blob");
			}
		}

		return ec;
	}

	private ErrorCode primitiveSend(int bandTime) {
		log.info(" send to band with T " + debugPrintCalTime(bandTime));
		return services.sendCalibrationTable(bandTime, calibrator, transport);
	}
	
	/**
	 * Table bytes and stamp are saved in one transaction, marked successful only after both writes
	 * succeed.
	 */
	private ErrorCode primitiveWriteToDb(int bandTime) {
		log.info(" Write to DB with T " + debugPrintCalTime(bandTime));
		activityStore.beginTransaction();

		byte[] data = calibrator.getPackedTableData();
		if (!activityStore.setCalibrationStateBytesForUser(userId, data.length, data)) {
			activityStore.endTransaction();
			return ErrorCode.DB_ERROR;
		}
		if(!activityStore.setStrideTableTimestampForUser(userId, bandTime)) {
			activityStore.endTransaction();
			return ErrorCode.DB_ERROR;
		}

		activityStore.setTransactionSuccessful();
		activityStore.endTransaction();
			
		return ErrorCode.NOERR;
	}

	///////////// Helpers

	private ErrorCode putIntoCalibrator(StrideTable buf) {
		// Builds the default table first so the calibrator starts from the user's profile, then
		// overwrites its entries with the band's entryCount entries.
		ErrorCode ec = primitiveBuildDefaultTable();
		if (ec != ErrorCode.NOERR)
			return ec;

		byte buflen = buf.entryCount;
		log.info(" setting " + buflen + " stride table entries from band into calibrator");
		calibrator.setTableEntries(buflen);
		for (int i = 0; i < buflen; i++)
			calibrator.setStepCalibrationEntry(buf.entry[i]);
	
		return ec;
	}
	
	/**
	 * Allows for rounding: weight and height may differ by up to 2 and age by 1, e.g. 150 vs 152.5
	 * pounds differ, while ages 30 and 31 match.
	 */
	private boolean userRecsAreNotEqual(UserProfile userRecord, final UserProfile profileParams) {
		return 	(	userRecord.isFemale() != profileParams.isFemale() ||
					Math.abs(userRecord.weightPounds() - profileParams.weightPounds()) > 2.0 ||
					Math.abs(userRecord.heightInches() - profileParams.heightInches()) > 2.0 ||
					Math.abs(userRecord.age() - profileParams.age()) > 1);
	}

	/**
	 * Reads summary slots 1-3 as height, weight and age and the first flag as gender; slot 0 and
	 * the second flag are not used.
	 */
	private void userConfigFromCalibrator(StepCalibrator calData, final UserProfile profile) {
		// Recover height, weight, age and gender from the calibrator's table summary.
		int[] calSummary = new int[5];
		boolean[] calSummaryBools = new boolean[2];

		calData.getCalTableSummaryData(calSummary, calSummaryBools);
		profile.setHeightInches(calSummary[1]);
		profile.setWeightPounds(calSummary[2]);
		profile.setAge(calSummary[3]);
		profile.setIsFemale(calSummaryBools[0]);
	}

	/*
	 * Selects the opcode program for the initial host/band calibration state.
	 * States 1-18: band time (none, digest, epoch) x host time (none, digest, epoch)
	 * x pending recordings (none, some).
	 */
	String getTable1Program(int theirDigest, int theirTime, int recCount) {
		int streamId;

		// First parameter is the host stamp, second the band stamp; each is sorted into none,
		// digest or epoch, then the pending count picks the lower state of a pair or the one three
		// above, e.g. band digest, host digest and no recordings give state 8, "Hs".
		if (theirTime == 0) {
			if (theirDigest == 0)
				streamId = (recCount != 0) ?  4 : 1;
			else if (isDigest(theirDigest))
				streamId = (recCount != 0) ?  10 : 7;
			else
				streamId = (recCount != 0) ?  16 : 13;
		}
		else if (isDigest(theirTime)) {
			if (theirDigest == 0)
				streamId = (recCount != 0) ?  5 : 2;
			else if (isDigest(theirDigest)) {
				// band and host digest avail.
				streamId = (recCount != 0) ?  11 : 8;
			}
			else
				streamId = (recCount != 0) ?  17 : 14;
		}
		else {
			if (theirDigest == 0)
				streamId = (recCount != 0) ?  6 : 3;
			else if (isDigest(theirDigest))
				streamId = (recCount != 0) ?  12 : 9;
			else
				streamId = (recCount != 0) ?  18 : 15;
		}

		// States number from 1, so state n is program_array[n - 1].
		String p = program_array[streamId - 1];
		log.info(" hostTime: " + theirDigest + " bandTime: " + theirTime + " recording count: " + recCount);
		log.info(" State: " + streamId + " '" + p + "'");
		return p;
	}
	/*
	 * Selects the follow-up program (states 19-24) by comparing host and band times.
	 */
	String getTable2Program(int digest, int calTimeStamp, int recCount) {
		int streamId;

		// Used only when both stamps are epoch seconds: equal means in sync, a later host stamp is
		// sent to the band, a later band stamp is pulled and saved; pending recordings pick states
		// 22-24 instead.
		if (digest == calTimeStamp) {
			streamId = (recCount == 0) ? 19 : 22;
		}
		else if (digest > calTimeStamp) {
			// The comparison is signed, so stamps past the int range would compare the wrong way
			// round.
			streamId = (recCount == 0) ? 20 : 23;
		}
		else
			streamId = (recCount == 0) ? 21 : 24;

		String p = program_array[streamId - 1];
		log.info(" Get table 2 program");
		log.info(" State: " + streamId + " '" + p + "'");
		return p;
	}

	/**
	 * Opcodes: D default table, A profile digest, C calibrate, N current time, G get band table, H
	 * load host, S send, s send only on digest mismatch, W write to DB, 2 switch to table 2; 24
	 * programs for states 1-24.
	 */
	private static final String[] program_array = new String[] {
		"DASW","DAsW", "GW",
		"DCNSW",
		"DCNSW",
		"GCNSW",
		"HS","Hs", "GW",
		"HCNSW",
		"HCNSW",
		"GCNSW",
		"HS", "HS", "2",
		"HCNSW",
		"HCNSW",
		"2",
		"H", "HS", "GW",
		"HCNSW",
		"HCNSW",
		"GCNSW",
	};

	private static final Logger2 log = Logger2.getLogger(CalibrationManager.class);
	private static final String timeFormat = "%tm/%td/%ty %tH:%tM:%tS";

	private final long userId;
	private final BandServices services;
	private final ActivityStore2 activityStore;
	private final long generatorId;
	private final BandServices.Timeout transport;
	private final DataAccessManager calPendingStore;
	/**
	 * Shared working table that every primitive reads or rewrites; its contents carry over from
	 * one opcode to the next.
	 */
	private final StepCalibrator calibrator = new StepCalibrator();
}
