package com.telnonex.calibration;

import com.telnonex.calibration3.CalibrationProfile;
import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;
import com.telnonex.profile.CalibrationEntry;
import com.telnonex.profile.StepCalibrationRow;
import com.telnonex.profile.UserProfile;
import com.telnonex.common.StepParams;

public final class StepCalibrator
{
    private static final Logger2 log = Logger2.getLogger(StepCalibrator.class);
    
    private static final int MAX_WINDOW_SIZE = 6;
    private static final int MAX_STEP_DISTANCE = 255; //largest stride (cm) that fits a calibration row byte
    private static final int MAX_RUNNING_CADENCE = 419;
    
	private static final int CAL_TABLE_VER = 23;
	
	private static final int BINS = 32 ;
	private static final int[] CAD_BINS = //Bin boundaries of the step period in ms per step
    {
		250, 254, 258, 263, 268, 274, 280, 287, 294, 302, 310,
		319, 328, 338, 348, 360, 373, 386, 401, 418,
		438, 460, 484, 510, 540, 575, 610, 650, 695, 740,
		800, 900, 1000
    };
	
	/**********************************************************************************
	 * Per-bin stride adjustment factors, one table for female and one for male users.
	 * **********************************************************************************/
	private static final double  CAD_ADJ_F[] =
	{
		0.9, 0.9, 0.9, 0.9, 0.9, 0.9,
		0.9, 0.9, 0.9, 0.9,
		0.91, 0.92, 0.93, 0.94,
		0.96, 0.98, 0.99, 1.01,
		1.02, 1.03, 0.9, 0.95,
		1.0, 1.025, 1.015, 1.0,
		1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0
	};
	
	/**
	 * Both factor tables hold 33 values indexed like CAD_BINS; buildTable reads positions 1 to 32.
	 */
	private static final double  CAD_ADJ_M[] =   
	{
		0.9, 0.9, 0.9, 0.9, 0.9, 0.9,
		0.9, 0.9, 0.9, 0.9,
		0.9, 0.9, 0.9, 0.9, 	
		0.93, 0.96, 0.99, 1.01,
		1.03, 1.05, 0.95, 0.95,	
		0.95, 0.975, 1.0, 1.0,		
		1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0
	};
	
	//Steps and distance accumulated per bin during a re-calibration
	private class RecalBin
	{
		int pct;
		int cumSteps;
		int cumDist;
	};	
	
	private final RecalBin[] recalBins ;
	
	private final double[] binStrideAdjustment;	//stride change applied to each bin by the last calibration
	
	//Percent of an adjustment applied to an anchor bin, indexed by [new pct range][previous max pct range]
	private final int ANCHOR_ADJUST[][] = {
		{50,35,25,15}, 
		{65,50,35,25},	
		{75,60,50,35}, 
		{90,75,65,50}
	};
	
	/**
	 * 13 header bytes plus 27 bytes for each of the 32 rows; packing and unpacking both rely on
	 * this exact size.
	 */
	public static final int PACKED_CAL_STATE_SIZE = 877;
	
	/**
	 * 32 after a build or load, 0 after reset. findCadenceBin, index() and the re-cal loops treat
	 * it as the table length.
	 */
	private int entries;
	
	//-----------------------------------------------
	//This stuff gets returned back to the manager 
	//----------------------------------------------
	private final CalibrationProfile calData;

	private boolean loaded;
	private int actualDist;
	private int measDist;
	private int measSteps;  //steps in this re-cal
	private boolean lapUsedCurrentCalTable; //use the measured distance instead of the distance estimated from the bins
	
	public double getCalories(double distanceMeters, double elapsedMilliSeconds) 
	{
		if((distanceMeters <= 0) || (elapsedMilliSeconds <= 0))
			return 0.0d;
		
		double kph = (distanceMeters / elapsedMilliSeconds) * 3.6d;
		return computeCaloriesWithTime(calData.weightLbs,kph,elapsedMilliSeconds);
	}
	
	/**
	 * cadence is a step period in ms; a table must be built or loaded first.
	 */
	double getCalories(int cadence)
	{
		int bin = findCadenceBin(cadence);
		return calData.table[bin].caloriesPerStep;
	}
	
	/**
	 * Milliseconds become seconds before computeCaloriesWithTime scales them. buildTable and the
	 * re-cal pass one step period, which gives calories per step.
	 */
	private double computeCalories(int weightLbs, double kph, double elapsedTimeMilliSeconds) {
		return computeCaloriesWithTime(weightLbs,kph,elapsedTimeMilliSeconds * .001);
	}	
	
	/**
	 * Rows start zeroed, and nothing counts as loaded until buildTable or a loadTableData call
	 * succeeds.
	 */
	public StepCalibrator()
	{
		binStrideAdjustment = new double[BINS];
		recalBins = new RecalBin[BINS] ;
		
		com.telnonex.calibration3.CalibrationEntry[] table = new com.telnonex.calibration3.CalibrationEntry[BINS];
		for (int k=0; k<BINS; k++)
		{
			table[k] = new com.telnonex.calibration3.CalibrationEntry(0.0d,0.0d,0.0d,0,0);
			recalBins[k] = new RecalBin();
		}
		calData = new CalibrationProfile(0,0,0,0,false,false,table);
		reset();
	}
	
	//-----------------------------------===================================================
	// buildTable() 
	//
	//	Constructs a brand new calibration table from the user's height, weight, age and sex.
	//	If the table has already been adjusted by a calibration, the stored strides are kept.
	//
	//-----------------------------------------------------------------------------------
	public void buildTable(int heightIn, int weightLbs, int age)
	{
		buildTable(heightIn, weightLbs, age, false);
	}
	
	public void buildTable(int heightIn, int weightLbs, int age, boolean female)
	{
	
		log.info("Building calibration table for " +
				"Height = " + heightIn + " in. " +
				"Weight = " + weightLbs + " lbs, " +
				"age = " + age + " years" + ", female=" + female);

		heightIn = Math.min(Math.max(heightIn,58),78);	// cap @ 58-78 in
		
		//Update global parameters
		calData.ver = CAL_TABLE_VER;
		calData.heightIn = heightIn;
		calData.weightLbs = weightLbs;
		calData.age = age;
		calData.female = female;
		
		//Calculate sex-based estimated height lookup		
		double bmi = ((double) weightLbs / ((double) heightIn * heightIn)) * 703.0;
		// BMI is rounded and held to 20..36. Example: 70 in and 160 lbs give 22.95, so 23.
		int iBmi = Math.max(Math.min((int)(bmi+0.5),36),20);	//Cap our BMI
		
		double runHeightIn;
		double walkHeightIn;
		
		if (female)
		{
			runHeightIn = ((-0.769d * iBmi + 12.53d) / 100.0d * 2.0d + 1.0d) * heightIn + 3.5d;
			walkHeightIn = heightIn -2d;
		}
		else
		{
			// Example: 70 in, BMI 23: (-31.97 + 34.78) / 100 * 1.5 + 1 = 1.042; times 70 plus 3 is
			// 75.95; plus 2.5 for BMI under 25 is 78.45, rounded to 78.
			runHeightIn = ((-1.39d * iBmi + 34.78d) / 100.0d * 1.5d + 1.0d) * heightIn + 3.0d;
			walkHeightIn = heightIn - 1.0d;
			if(iBmi < 25)
				runHeightIn += 2.5d;
		}

		// Both heights are rounded to whole inches; the walking curve is picked by the int value
		// of walkHeightIn.
		runHeightIn = Math.min(Math.max(((int)(runHeightIn + 0.5)),58),82);	// cap @ 58-82 in
		walkHeightIn = Math.min(Math.max(((int)(walkHeightIn +0.5)),58),78);  // cap @ 58-78 in
		
		log.info("BMI = %.2f, heightIn = %d, runHeightIn = %f", (double) iBmi, heightIn, runHeightIn);		

		//Build our calibration table!!
		int k = 0;
		int sz = CAD_BINS.length;
		for(int i=1; i<sz; i++ )
		{
			// Each row uses the midpoint of its two boundaries, e.g. (250 + 254) / 2 = 252 for row
			// 0, so the table has CAD_BINS.length - 1 = 32 rows.
			double avgCad = (double)((CAD_BINS[i-1] + CAD_BINS[i])) / 2.0f ;	//Average our table cadence boundaries
			
			// The factor is indexed by the upper boundary position i, 1 to 32.
			double cadAdj = female ? CAD_ADJ_F[i] : CAD_ADJ_M[i]; //cadence adjustment factor
			
			double cad = avgCad;
			double d = 0.0d;						//distance per step (in cm)
			
			// Periods below 419 ms per step use the running curve. getMaxRunningCadence() returns
			// the same value and splits running from walking bins in the re-cal.
			final double BREAK_POINT = 419.d;
			
			//  Part I -- RUNNING, if cad < BREAK_POINT then we are running  
			if(cad < BREAK_POINT)
			{
				// Example: 252 ms and runHeightIn 78 give 95.26 - 355.32 + 138.14 + 307 = 185.1 cm
				// before the factor.
				d = cad*cad*0.0015d - 1.41d*cad + 1.771d*runHeightIn + 307.0d; 
			}
			//  Part II -- WALKING, if cad >= BREAK_POINT 
			else  
			{
				// Example: 592.5 ms at walkHeightIn 69 gives 31500 / 592.5 + 122.2 - 101 = 74.4
				// cm.
				int h = (int) walkHeightIn ;	// walking height selects the curve
				d = 1.771d*walkHeightIn ;		// height component of the curve
				
				if(h <= 58) d = 19000.0d/cad + d - 72.0d ;
				else if(h <= 59) d = 19500.0d/cad + d - 74.0d ;
				else if(h <= 60) d = 20000.0d/cad + d - 76.0d ;
				else if(h <= 61) d = 21000.0d/cad + d - 78.0d ;
				else if(h <= 62) d = 22500.0d/cad + d - 81.0d ;
				else if(h <= 63) d = 24000.0d/cad + d - 85.0d ;	
				else if(h <= 64) d = 25500.0d/cad + d - 88.0d ;
				else if(h <= 65) d = 26000.0d/cad + d - 89.0d ;
				else if(h <= 66) d = 27000.0d/cad + d - 92.0d ;
				else if(h <= 67) d = 28500.0d/cad + d - 95.0d ;				
				else if(h <= 68) d = 30000.0d/cad + d - 98.0d ;				
				else if(h <= 69) d = 31500.0d/cad + d - 101.0d ;				
				else if(h <= 70) d = 32500.0d/cad + d - 103.0d ;
				else if(h <= 71) d = 33500.0d/cad + d - 106.0d ;				
				else if(h <= 72) d = 35000.0d/cad + d - 109.0d ;				
				else if(h <= 73) d = 36000.0d/cad + d - 111.0d ;				
				else if(h <= 74) d = 37500.0d/cad + d - 114.0d ;				
				else if(h <= 75) d = 39000.0d/cad + d - 117.0d ;				
				else if(h <= 76) d = 40500.0d/cad + d - 121.0d ;
				else if(h <= 77) d = 41500.0d/cad + d - 124.0d ;
				else d = 42000.0d/cad + d - 126.0d ;
			}

			// Cadence and calories are recomputed on every build; only distancePerStep survives
			// when the table is adjusted.
			calData.table[k].cadence = cad ;
			
			//Now store our stride in our calibration table			
			d = d * cadAdj;
			
			//if the table has been adjusted, keep the calibrated stride
			if(!calData.adjusted)
				calData.table[k].distancePerStep = d;
			else
				d = calData.table[k].distancePerStep;
			
			//calories?
			double kph = ((d*36.0d)/cad);
			// d cm over cad ms is d / cad * 36 km/h; 150 cm at 500 ms is 10.8 km/h. Calories are
			// for one step period.
			calData.table[k].caloriesPerStep = computeCalories(weightLbs,kph,cad);
			k++;
			//================================================================
		}
		entries = k;	//Number of entries in our table
		loaded = true ;	//all set and ready to go
	}
	
	public int getTableEntries ( )
	{
        return entries ;
	}
	
	public void setTableEntries ( int n )
	{
        entries  = n ;
	}	
	
	/**
	 * Create an opaque calibration entry
	 */
    public static CalibrationEntry createCalibrationEntry(
    	double cadence, double distancePerStep, double caloriesPerStep, int adjustCount, int maxCalibrationPercent)
    {
        return new com.telnonex.calibration3.CalibrationEntry(cadence,distancePerStep,caloriesPerStep,adjustCount,maxCalibrationPercent) ;
    }


    /**
     * Create an opaque set of data for a calibration table
     */
    public static UserProfile createCalibrationTable(
    	int version, int heightIn, int weightLbs, int age, boolean female, boolean adjusted, CalibrationEntry[] table)
    {
        return new CalibrationProfile(version,heightIn,weightLbs,age,female,adjusted,table) ;
    }
    
    
    /*-- manager API -----------------------------------------------------------------------------------
     * 			    getStepCalibrationEntry()      
     *
     * 		   Get the calibration profile at requested row. Rows run in reverse table order:
     * 		row 0 is the last table entry, a row past the end maps to entry 0.
	 *---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 */
	public StepParams getStepCalibrationEntry(int row)
	{
		int idx = index(row);
		// The row's cadence is the lower boundary of the bin, not the stored midpoint.
		short  c = (idx >= 0 && idx < entries) ? (short) CAD_BINS[idx] : 0;
		// Both values are rounded and capped at 255. Casting 128 to 255 to byte gives a negative
		// value, so the row bytes have to be read as unsigned.
		byte   d = (byte) (int)Math.min(calData.table[idx].distancePerStep+0.5, MAX_STEP_DISTANCE);  // cm/step
		byte   ca = (byte) (int)Math.min(calData.table[idx].caloriesPerStep+0.5, MAX_STEP_DISTANCE); //cal/step
	    return new StepCalibrationRow((byte) row,c,d,ca);
	}

	
		/*-- manager API ---------------------------------------------------------------------------------
		 * 			    setStepCalibrationEntry()      
		 *
		 * 		   Set the calibration profile at requested row, rows ordered as in
		 * 		getStepCalibrationEntry().
		 *---------------------------------------------------------------------------------------------------------------------------------------------------------------------
		 */
		public void setStepCalibrationEntry(StepCalibrationRow e)
		{
			int row = e.getRowNumber() ;
	
			int idx = index(row);
			calData.table[idx].distancePerStep = e.getDistancePerStep(); 	//distancePerStep
			calData.table[idx].caloriesPerStep = e.getCaloriesPerStep(); 	//caloriesPerStep
			// The row's lower boundary replaces the midpoint buildTable stores. adjustCount and
			// maxCalPct are left unchanged.
			calData.table[idx].cadence = e.getMinCadence();					//cadence (lower range)
			
		}
		
		/**
		 * The arrays must hold at least 5 and 2 elements. Slot 4 is BINS, not entries.
		 */
		public void getCalTableSummaryData(int[] ver_hgt_wgt_age_sz,boolean[] sex_adj)
		{
			//Table Parameters
			ver_hgt_wgt_age_sz[0] = calData.ver;
			ver_hgt_wgt_age_sz[1] = calData.heightIn;
			ver_hgt_wgt_age_sz[2] = calData.weightLbs;
			ver_hgt_wgt_age_sz[3] = calData.age;
			ver_hgt_wgt_age_sz[4] = BINS;
			//Boolean data
			sex_adj[0] = calData.female;
			sex_adj[1] = calData.adjusted;
			
		}

	public boolean loadTableData(UserProfile td)
	{
		if(td == null)
			return false;
		
		CalibrationEntry[] table = td.getEntries();
		int len = table != null ? table.length : 0 ;
		if(len != calData.table.length)
		{
			log.error("Table read back doesn't match what it should be " + len + " != " + calData.table.length);
			return false;
		}

		// reset runs only after the length check, so a profile of the wrong size leaves the
		// current table in place.
		reset();
		
		//Table Parameters passed by manager
		calData.ver = td.getTableVersion();
		calData.heightIn = td.getHeight();
		calData.weightLbs = td.getWeight();
		calData.age = td.getAge();
		calData.female = td.isFemale();
		calData.adjusted = td.isAdjusted();
		
		//Table Data passed in 
		int k;
		for(k=0; k<len; k++)
		{
			CalibrationEntry e = table[k];
			com.telnonex.calibration3.CalibrationEntry t =calData.table[k];
			t.cadence = e.getCadence();
			t.distancePerStep = e.getDistancePerStep();
			t.caloriesPerStep = e.getCaloriesPerStep();
			t.adjustCount = e.getAdjustCount();
			t.maxCalPct = e.getMaxCalibrationPercent();
		}
		
		//Check cal table version
		if(calData.ver != CAL_TABLE_VER)
		{
			log.error("Calibration data table version mismatch " + calData.ver + " != " + CAL_TABLE_VER);
			reset();
			return false;
		}
		else
		{
			//Log a message and verify data integrity
			double lastCad = 0 ;
			int sz = calData.table.length ;
			// Cadences must not decrease from row to row. If they do, the copied data stays, but
			// loaded remains false from reset.
			for(k=0; k<sz ; k++)
			{
				if(calData.table[k].cadence < lastCad)
				{
					log.error("Calibration table appears incorrect, Entry @ " + k + " is smaller then prev");
					return false;
				}
				lastCad = calData.table[k].cadence ;
			}
			log.info("Reloaded calibration table (ver " + CAL_TABLE_VER + ") with " +k + " entries for user");			
			log.info("...Height = " + calData.heightIn + " in. Weight = " +calData.weightLbs + " lbs, age = " + calData.age + " years " +
					(calData.female ? "fe" : "" ) + "male");
	    	loaded = true ;
	    	entries = k;
	        return true ;
		}
	}

	public boolean loadTableData(byte[] profileData)
	{
		if(profileData == null)
			return false;
		
		reset();
		
		//Table Parameters passed in by manager
		int i = 0;
		calData.ver = profileData[i++] ;
		int heightIn = profileData[i++];
		calData.heightIn = heightIn;
		calData.weightLbs = BinaryUtils.bytesToInt16(profileData, i); 
		i+=2;
		calData.age = profileData[i++];
		calData.female = BinaryUtils.bytesToBoolean(profileData,i);
		i+=4;
		calData.adjusted = BinaryUtils.bytesToBoolean(profileData,i);
		i+=4;
		
		//Table Data passed in
		int k=0;
		// The header is 13 bytes (1 ver, 1 height, 2 weight, 1 age, 4 female, 4 adjusted) and each
		// row is 27 bytes (three 8-byte doubles, a 2-byte count, a 1-byte pct). So 13 + 32 * 27 =
		// 877 and this loop reads exactly 32 rows. The array must hold at least
		// PACKED_CAL_STATE_SIZE bytes in the layout getPackedTableData writes.
		for(k=0; i<PACKED_CAL_STATE_SIZE; k++)
		{
			com.telnonex.calibration3.CalibrationEntry t =calData.table[k];
			t.cadence = BinaryUtils.bytesToDouble(profileData, i);
			i+=8;
			t.distancePerStep = BinaryUtils.bytesToDouble(profileData, i);
			i+=8;
			t.caloriesPerStep = BinaryUtils.bytesToDouble(profileData, i);
			i+=8;
			t.adjustCount = BinaryUtils.bytesToInt16(profileData, i);
			i+=2;
			t.maxCalPct = profileData[i];
			i++;
		}
		
		//Check cal table version
		if(calData.ver != CAL_TABLE_VER)
		{
			log.error("Calibration data table version mismatch " + calData.ver + " != " + CAL_TABLE_VER);
			reset();
			return false;
		}
		else
		{
			//Log a message and verify data integrity
			double lastCad = 0;
			int sz = calData.table.length ;
			for(k=0; k<sz ; k++)
			{
				if(calData.table[k].cadence < lastCad)
				{
					log.error("Calibration table appears incorrect, Entry @ " + k + " is smaller then prev");
					return false;
				}
				lastCad = calData.table[k].cadence ;
			}
			log.info("Reloaded calibration table (ver " + CAL_TABLE_VER + ") with " +k + " entries for user");			
			log.info("...Height = " + calData.heightIn + " in. Weight = " +calData.weightLbs + " lbs, age = " + calData.age + " years " +
					(calData.female ? "fe" : "" ) + "male");
	    	loaded = true ;
	    	entries = k;
	        return true ;
		}
	}
	
	public UserProfile getTableData()
	{
		// Returns the internal object itself, or null until a table is built or loaded.
		return loaded ? calData : null;
	}
	
	public byte[] getPackedTableData()
	{
		byte[] profileData = loaded ? new byte[PACKED_CAL_STATE_SIZE]:null;
		if(loaded)
		{
			int i = 0;
			//Table Parameters
			profileData[i++] = calData.getTableVersion();	
			profileData[i++] = BinaryUtils.getByte(calData.getHeight(),0);	
			BinaryUtils.int16ToBytes(profileData,i,calData.getWeight());
			i+=2;
			profileData[i++] = BinaryUtils.getByte(calData.getAge(),0);
			BinaryUtils.booleanToBytes(profileData,i,calData.isFemale());
			i+=4;
			BinaryUtils.booleanToBytes(profileData,i,calData.isAdjusted());
			i+=4;
			
			//Table Data
			CalibrationEntry[] t= calData.getEntries();
			int sz = t.length;
			
			for(int k=0; k<sz; k++)
			{	
				BinaryUtils.doubleToBytes(profileData,i,t[k].getCadence());
				i+=8;
				BinaryUtils.doubleToBytes(profileData,i,t[k].getDistancePerStep());
				i+=8;
				BinaryUtils.doubleToBytes(profileData,i,t[k].getCaloriesPerStep());
				i+=8;
				BinaryUtils.int16ToBytes(profileData,i,t[k].getAdjustCount());
				i+=2;
				profileData[i] = BinaryUtils.getByte(t[k].getMaxCalibrationPercent(),0);
				i++;
			}
		}
		return profileData;	
	}
	
	public void reset()
	{
		// Strides, calories and female are kept. The loaders overwrite them, and buildTable
		// recomputes strides because adjusted is cleared.
		com.telnonex.calibration3.CalibrationEntry[] d = calData.table;
		int sz = d.length;
		for(int i=0; i<sz; i++)
		{
			d[i].cadence = 0.0d;
			d[i].adjustCount = 0;
			d[i].maxCalPct = 0;
		}
		
		calData.heightIn = 0;
		calData.weightLbs = 0;
		calData.age = 0;
		calData.ver = 0;
		calData.adjusted = false;
		entries = 0;
		loaded = false;
	}
	
///-------------------- class methods ------------------------------------------------------------------------------------  //
	
	
	//--------------------------------------------------------------------------------------------------
	//findCadenceBin()
	//
	//	Find Cadence Bin given data set
	//
	//--------------------------------------------------------------------------------------------------

		int findCadenceBin(int i) 
		{
			int k=0 ;
			int sz = CAD_BINS.length ;		//INTERNAL TABLE CADENCE ARRAY SIZE
			// Periods below CAD_BINS[1] (254) fall in bin 0, and those at or above
			// CAD_BINS[entries-1] fall in the last bin. Example: 300 ms lands in bin 8 (294 to
			// 302). With no entries the result is -1.
			int idx = entries -1 ;	//Default is the last entry
			
			for(k=1; k < entries && k < sz; k++)	//NOTE: ENTRIES is the number of calibration entries
			{		
				if(i < CAD_BINS[k]) 
				{
					idx = k-1 ;
					break;
				}
			}
			return idx;		
		}
		
		
		/*-- calibration ----------------------------------------------------------------------------------------
		 * 			    startCalibrationAdjust()      
		 *
		 * 		    Start the calibration auto adjust processing with the actual distance of the
		 * 			calibration run. Slots are then added with addCalibrationAdjustmentSlot() or
		 * 			setCalibrationHistogramEntry(), and performCalibration() adjusts the table.
		 ---------------------------------------------------------------------------------------------------------
		 */
		public void startCalibrationAdjust(int distance) {
			startCalibrationAdjust(distance, false);
		}
		
		/**
		 * distance is compared with strides times steps, so it must be in centimetres. Everything
		 * left from the last run is cleared.
		 */
		public void startCalibrationAdjust(int distance, boolean calibrateLapDistanceToActual) {
			int i ;
			lapUsedCurrentCalTable = calibrateLapDistanceToActual;
			
			//Reset our array
			for (i=0; i<BINS; i++)
			{
				recalBins[i].pct = 0;
				recalBins[i].cumSteps = 0;
				recalBins[i].cumDist = 0;
			}
			
			//Commit actual distance and clear measured data
			actualDist = distance;
			measSteps = 0;
			measDist = 0;
		}
		
		private int index(int row) {
			// Rows run backward: with 32 entries, row 0 is bin 31 and row 31 is bin 0. A row at or
			// past entries maps to bin 0. The map is its own inverse, so index(index(b)) is b.
			return entries > row ? entries -1 - row: 0;
		}
		
		private void adjustBin(int i, double cdStepErr, double mul) {
			
			int pct = recalBins[i].pct ;
			double ca = 1.0;
			int maxPct = calData.table[i].maxCalPct ;		
			
			if(calData.table[i].maxCalPct > 0)
			{
				int k = pctToIndex(pct);	//convert past contribution to an index
				int m = pctToIndex(maxPct); // so we can use this information with anchor adjust table
				// Anchor bins scale mul by ANCHOR_ADJUST[new pct range][previous max range] / 100.
				// Example: new pct 40 (range 1) against a previous max of 60 (range 2) gives 35%,
				// so with mul 0.7 and dr 4 the bin moves 0.98 cm.
				ca = (double) ANCHOR_ADJUST[k][m]  ;   //Fraction of our adjustment to apply here
				ca /= 100.0f ;				//Turn it from an int to a decimal
				mul *= ca;					//ADJUST FRACTION OF MULTIPLIER TO APPLY
				log.info("re-cal .. bin[" + Logger2.format(i,2) + "(" + Logger2.format(index(i),2)
         		+ ")] prev pct:" + maxPct + " new pct:" + pct + " - adjust with " + Logger2.format(ca * 100.0,0) + "%");
			}
			
			double binAdj = cdStepErr * mul ;

			//Adjust
			log.info("re-cal Adjust bin[" + i + "(" +  Logger2.format(index(i),2) + ")]"
	         		+ " " + Logger2.format((mul * 100.0),0,3) + "% :: "
	         		+ Logger2.format(calData.table[i].distancePerStep,1) + " to " 
	         		+ Logger2.format((calData.table[i].distancePerStep + binAdj),1) + " cm"
	         		+ " (+ " + Logger2.format(binAdj,1) + ")");
				
			// Kept so the end anchors can copy this bin's change after the adjust loop.
			binStrideAdjustment[i] = binAdj ; 	//The scalar amount to adjust this bin
			calData.table[i].distancePerStep += binAdj ;			//#ADJUST
			// adjustBin is only called for pct of 15 or more, so every adjusted bin now has
			// maxCalPct >= 15 and is an anchor for the repair step and for later calibrations.
			calData.table[i].maxCalPct = Math.max(maxPct,pct) ; //Set new anchor maximum if exceeded
			calData.table[i].adjustCount++ ;			//One more adjustment made
		}
		
	
		boolean addCalibrationAdjustmentSlot(int legCm, int legMs, int legSteps)
		{
			return addCalibrationAdjustmentSlot(legCm, legMs,legSteps, false);
		}
		/*-- private/public methods ----------------------------------------------------------------------------------------
		 * 			    addCalibrationAdjustmentSlot()      
		 *
		 * 			Add what we think is good steps to calibrate.
		 * 			If finalSlot is true, the table is adjusted; returns false
		 * 			if the collected steps were rejected.
		 ---------------------------------------------------------------------------------------------------------
		 */
		boolean addCalibrationAdjustmentSlot(int legCm, int legMs, int legSteps, boolean finalSlot)
		{
			int k,k1,pct ;
			double cumUpPct,cumDnPct 	;	//percent of steps in running / walking bins
			
			if(legSteps > 0)
			{
				// Integer ms per step, truncated. Legs with no steps add nothing but still allow
				// the final-slot evaluation.
				int cad = legMs/legSteps;
				k = findCadenceBin(cad);
				recalBins[k].cumDist += legCm;
				recalBins[k].cumSteps += legSteps;
				measDist += legCm;
				measSteps += legSteps;			//Aggregate all steps from all bins
				log.info("Accum " + legSteps + " steps, " + legCm + " dist w/avgCad = " + cad + " cad @ slot=" + calData.table[k].cadence);
			}
			
			// Non-final slots always return true.
			if(finalSlot == false)
			{
				return true;
			}
			
			// Cleared on each final slot, so only bins adjusted by this run report a change.
			for (k=0; k<BINS; k++) {
				binStrideAdjustment[k] = 0; 	// get our bins ready for use
			}
	
			//Adjustment Parameters/Algorithm Variables
			boolean calEnd = false ;
			cumUpPct	= 0.0;
			cumDnPct	= 0.0;
			int runBins = 0;				//number of running bins with steps
			int wlkBins = 0;				//number of walking bins with steps
			int winCnt = 0;					//percent of steps in the last checked window of bins
	
			//Compute the percent of steps in each bin
			for (k=0; k<entries; k++) 
			{
				if (recalBins[k].cumSteps != 0) 
				{
					// Rounded percent: 37 of 200 steps gives (3700 + 100) / 200 = 19. Only bins
					// with steps divide, so measSteps is nonzero here. The rounded values need not
					// sum to 100.
					recalBins[k].pct = ((recalBins[k].cumSteps * 100) + (measSteps >> 1)) / (measSteps); // rounded percent of steps in this bin
					// The split uses the stored bin cadence. Built midpoints put bins 0 to 18
					// (409.5) in running and bin 19 (428) onward in walking.
					if (calData.table[k].cadence < getMaxRunningCadence()) {
						runBins++;
						cumUpPct += recalBins[k].pct ;
					}
					else
					{			
						wlkBins++;
						cumDnPct += recalBins[k].pct ;
					}
				}
				else recalBins[k].pct = 0;
			}
			
			if ((cumUpPct >= 90) || (cumDnPct >= 90)) // mostly running or mostly walking is always accepted
			{			
				winCnt = 0;
			}
			else  // otherwise at least 90% of the steps must fall within MAX_WINDOW_SIZE adjacent bins
			{
				// Window starts run from 0 to entries - MAX_WINDOW_SIZE - 1, giving 26 windows
				// with 32 entries. With 6 or fewer entries no window is checked and the run is
				// rejected. With no steps at all every pct is 0, no window reaches 90, and the run
				// is rejected before dr divides by measSteps.
				int windows = entries - MAX_WINDOW_SIZE; // number of rolling windows
				calEnd = true;
				for (k=0; k<windows && calEnd; k++)
				{
					winCnt = 0;
					for (k1=0; k1<MAX_WINDOW_SIZE; k1++)
						winCnt += recalBins[k1+k].pct ;
		            
					if (winCnt >= 90)
						calEnd = false;
				}
			}
			
			if(calEnd == false)
			{
				double lC = 0.0;
				double cum = 0.0;		//distance in isolated bins below 15%
				double totErr = 0.0;	//distance in the other bins
	
				// A bin below 15% whose neighbours are also below 15% counts as isolated noise.
				// Both sums use cumSteps times the current stride, not the measured leg distances.
				for(k=0,cum=0;k<entries;k++) 
				{		
	            	lC = recalBins[k].cumSteps * calData.table[k].distancePerStep;
					
	            	// isolated noisy data filter: below 15% and no neighbour at 15% or more
					if((recalBins[k].pct < 15) &&
						(k <= 0 || recalBins[k-1].pct < 15) &&
						(k >= entries-1 || recalBins[k+1].pct < 15))
					{	
						cum += lC;
					}
					else 
					{   
						totErr += lC; 
					}
				}				
				
				//Get Cumulative Error per step
				double actD = totErr ;
				// With lapUsedCurrentCalTable the summed leg distances replace the estimate.
				// Otherwise cum is added back, so the noise split changes only the log output, not
				// dr.
				if(lapUsedCurrentCalTable)
				{
					totErr = measDist;
				}
				else
				{
					totErr += cum ;
				}
				
				log.info("cal: measDist = %d, distTransient + distReal = %f, use measDist = %s", measDist, cum + actD, lapUsedCurrentCalTable);
				
				int dret = actualDist;
				// Fractional error and the per-step correction in cm. Example: actualDist 40000,
				// estimate 38000 and 500 steps give dErr 0.05 and dr +4 cm/step. actualDist must
				// be nonzero.
				double dErr = Math.abs((dret - totErr)/(dret));	//Give us the percentage error 
				double dr = (dret-totErr)/(double)measSteps;
				
				log.info("re-cal: >= 15% distance = " + actD + ", < 15% distance = " + cum);
				log.info("Distance err " + ((totErr - dret)/(double)dret)*100.0 +"% (from " + (lapUsedCurrentCalTable?"meas":"slot") + "), " + measSteps + " steps");
				log.info("meas-dist: " + measDist + ", slot-dist:" + (cum+actD) + ", act-dist:" + dret);
				log.info("Error/Step = " + dr + " cm/step");			
	
				//Adjust Each Bin using step error ...
				double mul = 1.0 ;
				for(k=0;k<entries;k++) 
				{
						pct = recalBins[k].pct ;
						// When dErr is under 0.15 and the bin was adjusted before, a bin at 30% or
						// more gets mul 0.7 and one at 15 to 29% gets 0.5; otherwise mul is 1.
						// Bins under 15% are left for the anchor repair.
						if(pct >= 30)
						{
		                	int cnt = calData.table[k].adjustCount ;
		
							if (dErr < 0.15d && cnt > 0)	//within 15% and already adjusted before (dErr is a fraction)
							{
		                		mul = 0.7d ;
							}
							else mul = 1.0d ;
							
							adjustBin(k,dr,mul);
						}
						
		            else if(pct >= 15)
					{	//Same, with a smaller scale
		            	int cnt = calData.table[k].adjustCount ;
	
						if (dErr < 0.15 && cnt > 0)	//within 15% and already adjusted before (dErr is a fraction)
						{
		            		mul = 0.5;
						}
						else mul = 1.0 ;
						adjustBin(k,dr,mul);
					}
				}
				 
				// ................... REPAIR BROKEN TABLE       
	            int[] anchors = new int[BINS];	//Anchor slots found
	            int aSlots = 1;     //First collect the anchors, then fix (by interpolation) the zones between them
	            anchors[0] = 0 ;    //Start anchor on left side 
	    		boolean hasRM = false; //Are there any anchor zones in running table
	    		boolean hasWM = false; //Are there any anchor zones in Walking Table
	    		
	    		//Find all anchor zones
	    		for(k=1; k<entries && !(calData.table[k].cadence > 472.0) ; k++)
	    		{
	    			// The scan stops at the first bin whose cadence exceeds 472, not at the 419
	    			// run/walk split. With built midpoints, bins 1 to 21 (midpoint 472) are
	    			// scanned and k ends at 22 (midpoint 497). Bin 0 is always the first anchor
	    			// and is not scanned.
	    			if(calData.table[k].maxCalPct > 0)
	    			{
	    				anchors[aSlots++] = k ;
	    				hasRM = true ;
	    			}
	    		}
	    		
	    		if(hasRM == false) 
	    		{
	    			// With no running anchors aSlots is 1, so this replaces the left anchor 0 with
	    			// bin k-1, and nothing below it is interpolated.
	    			anchors[aSlots-1] = k-1 ;	//No slots found, set artificial boundary slot
	    			log.info("re-cal No running bis, set artificial anchor @ cad = " + calData.table[anchors[aSlots-1]].cadence);
	    		}
	    		
	    		for(k1=k ; k1<entries ; k1++)
	    		{
	    			if(calData.table[k1].maxCalPct > 0)
	    			{
	    				anchors[aSlots++] = k1 ;
	    				hasWM = true ;
	    			}
	    		}
	    		
	    		if(hasWM == false) 
	    		{
	    			// With no walking anchors the right anchor is bin k-1, the last bin of the
	    			// running scan, instead of entries-1.
	    			anchors[aSlots++] = k-1;	//No slots found, set artificial boundary slot
	    			log.info("re-cal No walking bins, set artificial anchor @ cad = " +  calData.table[anchors[aSlots-1]].cadence);
	    		}
	    		else  anchors[aSlots++] = entries-1 ; //End anchor on right side
			
	    		//Outer anchors follow the adjustment of their nearest anchor
	    		if(aSlots > 2 && anchors[0] == 0)
	    			calData.table[anchors[0]].distancePerStep += binStrideAdjustment[anchors[1]];
	    		// Here and just above, an end bin is moved by the same centimetres as its nearest
	    		// inner anchor, so the interpolation toward it keeps that shift.
	    		if(aSlots > 3 && anchors[aSlots-1] == entries-1)
	    			calData.table[anchors[aSlots-1]].distancePerStep += binStrideAdjustment[anchors[aSlots-2]] ;
	    		//Everything between adjacent anchor points is interpolated linearly
	    		for(k=1 ; k<aSlots ; k++)
	    		{
	    			// Only bins strictly between two anchors are rewritten. Every bin adjusted now
	    			// or in an earlier calibration has maxCalPct > 0 and is an anchor, so this
	    			// replaces only the strides of bins never adjusted.
	    			if((anchors[k] - anchors[k-1]) >= 2) //at least one bin between the anchors
	    			{					
	    					int a1 = anchors[k-1] ;
	    					int a2 = anchors[k];
	    					double d1 = calData.table[a1].distancePerStep ;
	    					double d2 = calData.table[a2].distancePerStep ;
	    					// Slope is the drop per bin from a1 toward a2. Example: bin 3 at 100
	    					// cm and bin 7 at 80 cm give slope 5, so bins 4, 5 and 6 become 95, 90
	    					// and 85.
	    					double slope = (d1 - d2) / ((a2-a1)) ; //Compute linear slope
	    					
	    					log.info("re-cal INTERP: bin[" + a1 + "] - [" +  anchors[k] + "] (" + d1 + " - " + d2 + "), slope = " + slope);
	    					double  d = d1 - slope ;
	    					for(k1 = a1+1; k1<a2; k1++,d-=slope)
	    						calData.table[k1].distancePerStep = d ;  
	    			}
	    		}
			
				//-------------------------------------------------------------------------------------------------------------------
		    	// "FINISH" ADJUSTMENT ... RECOMPUTE CALORIES PER STEP
		    	//-------------------------------------------------------------------------------------------------------------------
				
				log.info("re-cal i, cad, pct, steps, cals/step, dist/step, adjustCnt, maxAdjPct");
		    	for(k=0; k<entries; k++)
		    	{
					//calories
					double cad = calData.table[k].cadence ;
					double c = calData.table[k].distancePerStep ;
		            double kph = (c * 36.0d) / cad ;
		            calData.table[k].caloriesPerStep = computeCalories(calData.weightLbs,kph,cad);
		            log.info("re-cal [" + Logger2.format(k,2) + "(" + Logger2.format(entries-k-1,2) + ")] "
	     	          		+ Logger2.format(calData.table[k].cadence,1,6) + ", " 
	     	           		+ Logger2.format(recalBins[k].pct,3) + "%, " + Logger2.format(recalBins[k].cumSteps,3) + ", "
	     					+ Logger2.format(calData.table[k].caloriesPerStep,1,6) + ", " + Logger2.format(calData.table[k].distancePerStep,3,8)
	     					+ ", " + Logger2.format(calData.table[k].adjustCount,2) + ", "  
	     					+ Logger2.format(calData.table[k].maxCalPct,3) + "% " + (calData.table[k].maxCalPct > 0 ? "A" : "")); 
		    	}
		        calData.adjusted = true ; //New table created and calData.adjusted, we're good
		        log.info("!STAT! Walk=(" + wlkBins	+ "," + cumDnPct + "%), Run=(" + runBins+ "," + cumUpPct + "%), pct in " 
		        		+ MAX_WINDOW_SIZE + " bins = " + winCnt 	+ " %% " + (calEnd ? "REJECTED" : "OK"));
			}
	        // true means the run was accepted and the table changed.
	        return !calEnd;
		}
		
		/*-- private/public methods ----------------------------------------------------------------------------------------
		 * 			   setCalibrationHistogramEntry()      
		 *
		 * 		    Adds a histogram entry of steps at a cadence as a calibration slot, using
		 * 			the stride of the matching calibration row. Ignored if the cadence is not
		 * 			the row's minimum cadence.
		 ---------------------------------------------------------------------------------------------------------
		 */
		 public void setCalibrationHistogramEntry(int len, int cadence) 
		 {
			// len is used as a step period and cadence as a step count. index(k) and the row
			// lookup map back to bin k, so sp is bin k's row, with CAD_BINS[k] as its minimum
			// cadence.
			int k = findCadenceBin(len) ;
			StepParams sp = getStepCalibrationEntry(index(k)) ;
			
			int cad = sp.getMinCadence();
			// Only an exact lower-boundary period is accepted, e.g. 302 for bin 9.
			if(cad == len)
			{
				// Distance uses the rounded cm stride from the row. Example: stride 120 and 100
				// steps give 12000 cm over 30200 ms at 302 ms.
				int dist = sp.getDistancePerStep() * cadence;
				log.info("HIST_ENTRY cad:%4d ms, steps:%5d, dist:%7.2f m", len, cadence, (double) dist * 0.01d);
				addCalibrationAdjustmentSlot(dist,len * cadence, cadence);
			}
		 }

		public boolean performCalibration()
		{
			return addCalibrationAdjustmentSlot(0,0,0,true);
		}

		
		/*
		 * Calories burned over the elapsed time, from a per-weight polynomial in miles per hour
		 * with separate coefficients below 3.5 mph, below 5 mph and above.
		 */
		double computeCaloriesWithTime(double weightLbs,double kph,double elapsedTimeMs)
		{
			double calories, convKPH;
			double f2,f3;
			
			convKPH = kph / 1.609344d;	//need miles per hour for the polynomial
			
			if(convKPH <= 0)
			{
				calories = 0.0d;
			}
			else
			{
				// The three lines meet at the band edges, 1.7295 per lb at 3.5 mph and 3.63 at 5
				// mph, so calories do not jump between bands.
				if(convKPH < 3.5d)
				{
					f2 = .393d;
					f3 = .354d;
				}
				else if(convKPH < 5.0d)
				{	
					f2 = 1.267d;
					f3 = -2.705d;
				}
				else
				{
					f2 = .837d;
					f3 = -.555d;
				}
				calories = ((convKPH *  f2) + f3) * weightLbs;	//without the elapsed time adjustment
			}
			
			return calories * 1000.0d * elapsedTimeMs / 3600.0d;
		}
		

		// find the cadence bin for the average step period and return the distance
		// covered by the given steps with that bin's stride
		int getAdjustedDistance(int ms, int tics)
		{
			double dScale;
			int CadenceArrayIndex;
			int cadence;
			int distance;
			
			// tics must be nonzero, since integer division by zero throws. The result is truncated
			// to whole cm.
			cadence = ms / tics ; // msPerTic
			CadenceArrayIndex = findCadenceBin(cadence);
			dScale = calData.table[CadenceArrayIndex].distancePerStep ;

			distance = (int)(tics * dScale) ;
		
			return  distance ;
		}
		
		public int getAdjustedDistance(int index, int milliseconds, int steps) 
		{
			return getAdjustedDistance(milliseconds, steps) ;
		}
			
		public double  getStrideCm(int ms)
		{
			int sb = findCadenceBin(ms);
			return calData.table[sb].distancePerStep;
		}
		
		public double getSpeed(int cadence)
		{
			double cmPs;
			
			int sb = findCadenceBin(cadence);
			cmPs = calData.table[sb].distancePerStep;
			// cm and ms become m and s, so the result is m/s; 150 cm at 500 ms is 3 m/s.
			return ((cmPs*0.01d)/(cadence*0.001d)) ;
		}
			
	
	public int getMaxRunningCadenceBin()
	{
		return findCadenceBin(getMaxRunningCadence());
	}
	
	public double getStepsPercentByBin(int bin)
	{
	return (bin < BINS) ? recalBins[bin].pct : -1;
	}
	
	
	double getMaxStepsPercentByBin(int bin)
	{
	return (bin < BINS) ? calData.table[bin].maxCalPct : -1;
	}

	public void dumpCalibrationTableToLog()
	{
		if (calData == null || calData.table == null) {
			log.error("dumpCalibrationTableToLog got null calData or calData.table calData: " + calData);
			return;
		}
		
		StringBuilder logMessage = new StringBuilder("\nCalibration Table");
		logMessage.append(String.format("\n%-10s = %s", "Version", calData.ver));
		logMessage.append(String.format("\n%-10s = %s", "HeightIn", calData.heightIn));
		logMessage.append(String.format("\n%-10s = %s", "WeightLbs", calData.weightLbs));
		logMessage.append(String.format("\n%-10s = %s", "Age", calData.age));
		logMessage.append(String.format("\n%-10s = %s", "Female", calData.female));
		logMessage.append(String.format("\n%-10s = %s", "Adjusted", calData.adjusted));
		logMessage.append("\n");
		logMessage.append(String.format("%-10s %-20s %-20s %-20s %-20s\n", 
				"cadence",
				"distancePerStep",
				"caloriesPerStep",
				"adjustCount",
				"maxCalPct"));
		// Highest index first, matching the row order of getStepCalibrationEntry.
		for (int i = calData.table.length - 1; i >= 0 ; i--) {
			com.telnonex.calibration3.CalibrationEntry entry = calData.table[i];
			logMessage.append(String.format("%-10.2f %-20.2f %-20.2f %-20d %-20d\n", 
					entry.cadence,
					entry.distancePerStep,
					entry.caloriesPerStep,
					entry.adjustCount,
					entry.maxCalPct));
		}
		
		log.info(logMessage.toString());
	}

	public void checkStepDistances() {
		if (calData == null || calData.table == null) {
			log.error("checkStepDistances got null calData or calData.table calData: " + calData);
			return;
		}
		
		for (int i = 0; i < calData.table.length; i++) {
			// 255 is the cap getStepCalibrationEntry applies, so a larger stride is clipped in its
			// row.
			if (calData.table[i].distancePerStep >= MAX_STEP_DISTANCE) {
				log.warn("checkStepDistances MAX_STEP_DISTANCE: " + MAX_STEP_DISTANCE + " exceeded by " + "calData.table[" + i +"].distancePerStep: " + calData.table[i].distancePerStep);
			}
		}
		
	}
	
	int getMaxRunningCadence(){return 419 ;}
 
	/**
	 * Example: 25 maps to 1 and 80 to 3.
	 */
	private int pctToIndex(int pct)
	{
		// maps a percentage to its ANCHOR_ADJUST range
		return pct < 25 ? 0 : pct < 50 ? 1 : pct < 80 ? 2 : 3 ;
	}
}
