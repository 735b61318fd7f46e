package com.telnonex.synchromesh;

import com.telnonex.logging.Logger2;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.GeneratorStore;
import com.telnonex.data.GeneratorType;
import com.telnonex.data.Generator;
import com.telnonex.data.GeoLocation;

import java.util.ArrayList;

/**
 * Finds or creates the database generator for the connected band, keyed by the band's serial
 * number. Also keeps the generator's saved filesystem UUID in step with the band.
 */
public class GeneratorProber {
	private static final Logger2 log = Logger2.getLogger(GeneratorProber.class);

	private final ActivityStore2 asi;
	private final BandServices services;
	private final GeoLocation loc;

	public GeneratorProber(ActivityStore2 asi, BandServices services, GeoLocation loc) {
		this.asi = asi;
		this.services = services;
		this.loc = loc;
	}

	/**
	 * The false flag keeps the minimum firmware check in this hello. info must not be null,
	 * because the band's answer is written into it.
	 */
	public void hello(BandServices.HelloInfo info /*NOT NULL!*/, BandServices.Timeout ... tout) throws SyncException {
		if (info == null) throw new IllegalArgumentException();
		
		final ErrorCode helloErr = this.services.hello(info, false, tout);
		if (helloErr != ErrorCode.NOERR) {
			throw new SyncException(helloErr);
		}

		// protocol version must be at least 11
		if (info.deviceProtocolVersion < 11) {
			throw new SyncException(ErrorCode.BAD_PROTOCOL);
		}
	}
	
	/**
	 * Checks if the band is inaugural or not. Outputs if it is inaugural, the
	 * count of up or ble devices in the database. Output is meaningless if
	 * not inaugural.
	 * 
	 * @return true if the band's generator is not yet in the database.
	 */
	public boolean inaugural(int [] ... deviceInDb) {
		// The serial number comes from an earlier hello, so hello must have run first. An empty
		// serial number is an assertion failure.
		final GeneratorStore gstmt = this.asi.genStore();
		final String serialno = this.services.getDeviceSerialNumber();
		if (serialno.length() <= 0) {
			throw new AssertionError();
		}

		final Generator generator = gstmt.getGeneratorByIdentifier(serialno);
		if (generator == null /*query error*/
				|| !generator.ok() /*identifier not found in database*/) {
			// The count is written only when the caller passes a non-empty array.
			if (deviceInDb != null && deviceInDb.length > 0
					&& deviceInDb[0] != null && deviceInDb[0].length > 0) {
				final ArrayList<GeneratorType> types = new ArrayList<GeneratorType>(
						2);
				types.add(GeneratorType.UP);
				types.add(GeneratorType.BLE);
				deviceInDb[0][0] = gstmt.generatorCount(types);
			}
			return true;
		}
		return false;
	}


	/**
	 * Does a hello call and returns the generator of the band
	 * (deviceSerialNumber) from the database, creating and saving a new one
	 * if it is not there, then checks the filesystem UUID.
	 */
	public Generator generator(final int defaultBandHardwareVersion) throws SyncException {

		ErrorCode err;
		Generator pro = null;

		final GeneratorStore genStmt = this.asi.genStore();

		final BandServices.HelloInfo info = new BandServices.HelloInfo();
		final BandServices.Timeout t = new BandServices.Timeout();

		// This separate hello skips the firmware check, so a band below the minimum firmware still
		// gets a generator.
		err = this.services.hello(info, true/*no min fw check*/, t);
		if (err != ErrorCode.NOERR) { throw new SyncException(err); }
		
		// Only use device serial number from the band.
		final String serialNumStr = this.services.getDeviceSerialNumber();
		if(serialNumStr.length() == 0) throw new AssertionError("Device serial number is invalid. Length is 0.");

		pro = genStmt.getGeneratorByIdentifier(serialNumStr);
		
		if (pro == null || !pro.ok()/* not in DB */) {

			// A new generator starts with the default feature bits for the band's protocol
			// version.
			final byte[] defaultBits = FeatureSet.defaultBitsForProto(info.deviceProtocolVersion);

			pro = Generator.factory(
					info.bandHardwareVersion,
					info.deviceSerialNumber,
					info.deviceProtocolVersion,
					info.firmwareVersionStr(),
					this.loc,
					null,
					defaultBits);

			if (pro == null || !pro.ok()) {
				throw new AssertionError("Could not get valid generator");
			}
			
			if(!new DataAccessManager(this.asi).saveNewGenerator(pro)) {
				throw new SyncException(ErrorCode.DB_ERROR);
			}
		}
		checkFilesystemUuid(pro);
		return pro;
	}

	/**
	 * Compares the UUID of the band filesystem (control register 19) with the
	 * one saved in the generator. On a mismatch the generator is invalidated
	 * and replaced by a new one; an empty saved UUID is filled in from the band.
	 * Nothing is done if the band reports no UUID.
	 * 
	 * @throws SyncException with DB_ERROR if the database could not be updated.
	 */
	public void checkFilesystemUuid(Generator gen, BandServices.Timeout ... tout) throws SyncException {

		log.info("Begin FS UUID check");
		int genFsUuid = gen.uuidFs();

		final int [] bandFsUuid = new int[1];

		// register 19 holds the band filesystem UUID
		ErrorCode err = this.services.getControlRegister((byte) 19, bandFsUuid, tout);
		// If the register read fails or returns 0, the saved UUID is left unchanged.
		if(err != ErrorCode.NOERR || bandFsUuid[0] == 0) {
			log.info("CONTROL REG FOR UUID EMPTY");
			return;
		}

		// saved uuid is not empty and they don't match, replace the generator
		if(genFsUuid != 0 && genFsUuid != bandFsUuid[0]) {
			log.info("saved 0x%X != 0x%X band - Invalidate Gen", genFsUuid, bandFsUuid[0]);
			
			// gen is updated in place, so the caller's reference follows the replacement. Example:
			// saved 0x1A against band 0x2B invalidates the old generator, and the new one is saved
			// with 0x2B below.
			gen.assign(new DataAccessManager(this.asi).invalidateAndNewGenerator(gen));
			
			if (gen == null || !gen.ok()) { throw new SyncException(ErrorCode.DB_ERROR); }
			genFsUuid = 0;
		}

		// empty UUID and this is the right time to save it, do so and continue
		if(genFsUuid == 0) {
			gen.setUuidFs(bandFsUuid[0]);
			if(this.asi.genStore().upsertGenerator(gen) <= 0L) {
				throw new SyncException(ErrorCode.DB_ERROR);
			}
		}

		log.info("Normal FS UUID check exit");
	}
}
