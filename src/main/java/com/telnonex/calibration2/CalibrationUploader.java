/*
 * Builds JSON packages that describe the device and service version, optionally with calibration
 * table bytes, and sends each one to an upload endpoint through Volley. Each package is first
 * written to one file in the app's files directory, which is deleted when the response text
 * contains the success marker. initialize compares the stored OS build fingerprint and service
 * version with the current ones, and sends a NEW_OS_VER or NEW_ENGINE_VER package for each that is
 * absent or has changed. uploadCalibrationToServer keeps per-kind calibration counters in the same
 * private SharedPreferences store and sends only when a counter reaches its stored next-upload
 * count. uploadCalibrationFromFile resends whatever package the file still holds.
 */
package com.telnonex.calibration2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.telnonex.logging.AppContext;
import com.telnonex.logging.Logger2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CalibrationUploader {
	
	private static final Logger2 log = Logger2.getLogger(CalibrationUploader.class);
	
	private static final String CALIBRATION_UPLOAD_URL_PRODUCTION = "https://api.stage.upload-service.example/ae/s/";
	private static final String CALIBRATION_UPLOAD_URL_STAGE = "http://api.stage.upload-service.example/ae/s/";
	
	private static final String CALIBRATION_UPLOAD_URL = CALIBRATION_UPLOAD_URL_PRODUCTION;
	
	private static final String CALIBRATION_UPLOAD_SUCCESS = "ok"; 

	private static final String CALIBRATION_UPLOAD_FILE_NAME = "calibrationUploadPkg";

	/**
	 * With Volley's DefaultRetryPolicy each retry adds the current timeout times the multiplier,
	 * so 1.0 doubles the timeout per retry (20 s, 40 s, 80 s…), for up to 540 retries after the
	 * first attempt.
	 */
	private static final int INITIAL_TIMEOUT_MILLISECS = 20000;
	private static final int MAX_NUMBER_OF_RETRIES = 540;
	private static final float BACKOFF_MULTIPLIER = 1.0F;
	
	public enum UploadType {
		INITIAL_CAL,
		INDOOR_CAL,
		OUTDOOR_CAL,
		NEW_ENGINE_VER,
		NEW_OS_VER
	}

	private static final String UNKNOWN = "unknown";
	private static final String OS_BUILD_FINGERPRINT_KEY = "osBuildFingerprint";
	private static final String ACTIVITY_ENGINE_VER_KEY = "activityEngineVer";
	/**
	 * Number of calibrations between uploads of one kind: after indoor count 1 the next indoor
	 * upload is at 4, then 7, 10; outdoor goes 1, 11, 21.
	 */
	private static final int UPLOAD_INTERVAL_INDOOR = 3;
	private static final int UPLOAD_INTERVAL_OUTDOOR = 10;

	private static final String CALIBRATION_UPLOADER_PREFERENCES = "calibrationUploaderPreferences";
	
	/**
	 * Keys holding the calibration count at which the next upload of each kind happens; the counts
	 * themselves are under the keys below.
	 */
	private static final String UPLOAD_NEXT_INDOOR_COUNT = "uploadNextIndoorCount";
	private static final String UPLOAD_NEXT_OUTDOOR_COUNT = "uploadNextOutdoorCount";

	private static final String CALIBRATION_COUNT_INDOOR = "calibrationCountIndoor";
	private static final String CALIBRATION_COUNT_OUTDOOR = "calibrationCountOutdoor";

	private static final int UPLOAD_PACKAGE_VERSION = 1;
	
	private static final double SECS_PER_MILLISEC = .001;
	
	/**
	 * Null until initialize runs; every counter read and write goes through this store.
	 */
	private static SharedPreferences calPrefs = null;

	private CalibrationUploader() {
	}

	/**
	 * Each upload here is only queued, so the new fingerprint or version is stored whether or not
	 * the request later succeeds; the saved file keeps the package for a resend.
	 */
	public static void initialize(String mxServiceVersion) {
        Context context = AppContext.getContext();
		calPrefs = context.getSharedPreferences( CALIBRATION_UPLOADER_PREFERENCES, Context.MODE_PRIVATE);
		log.info("initialize begin mxServiceVersion: "+mxServiceVersion + " calPrefs: "+calPrefs.getAll());
		SharedPreferences.Editor calEditor = calPrefs.edit();
		boolean osVerUploadIsNeeded = true;
		// A missing key counts as changed, so the first run on a device sends both a NEW_OS_VER
		// and a NEW_ENGINE_VER package.
		if(calPrefs.contains(OS_BUILD_FINGERPRINT_KEY)) {
			String osPrintStored = calPrefs.getString(OS_BUILD_FINGERPRINT_KEY, UNKNOWN);
			if(android.os.Build.FINGERPRINT.equals(osPrintStored)) {
				osVerUploadIsNeeded = false;
			}
		}
		log.info("initialize osVerUploadIsNeeded: "+osVerUploadIsNeeded  + " android.os.Build.FINGERPRINT:" + android.os.Build.FINGERPRINT);
		if(osVerUploadIsNeeded) {
			uploadDeviceAndServiceData(mxServiceVersion, UploadType.NEW_OS_VER);
			calEditor.putString(OS_BUILD_FINGERPRINT_KEY,android.os.Build.FINGERPRINT);
		}
		
		boolean serviceVerUploadIsNeeded = true;
		if(calPrefs.contains(ACTIVITY_ENGINE_VER_KEY)) {
			String verStored = calPrefs.getString(ACTIVITY_ENGINE_VER_KEY, UNKNOWN);
			// equals is called on mxServiceVersion, so it must be non-null once the key has been
			// stored.
			if(mxServiceVersion.equals(verStored)) {
				serviceVerUploadIsNeeded = false;
			}
		}
		log.info("initialize serviceVerUploadIsNeeded: "+serviceVerUploadIsNeeded  + " mxServiceVersion: "+mxServiceVersion);
		if(serviceVerUploadIsNeeded) {
			uploadDeviceAndServiceData(mxServiceVersion, UploadType.NEW_ENGINE_VER);
			calEditor.putString(ACTIVITY_ENGINE_VER_KEY,mxServiceVersion);
		}
		
		calEditor.commit();
		log.info("initialize end mxServiceVersion: "+mxServiceVersion + " calPrefs: "+calPrefs.getAll());
	}
	
	/**
	 * Non-calibration types always pass the upload check in uploadCalibrationToServer, so this
	 * always builds and queues a package with an empty table.
	 */
	private static void uploadDeviceAndServiceData(String mxServiceVersion, UploadType type) {
		log.info("uploadDeviceAndUserData begin type: "+type);
		uploadCalibrationToServer(mxServiceVersion, type, new byte[0]);
		log.info("uploadDeviceAndUserData end type: "+type);
	}
	
	/**
	 * Null calibration data is sent as an empty array. Calibration types bump their counter and
	 * upload only on the matching count; other types upload every time and touch no counters.
	 */
	public static void uploadCalibrationToServer(String mxServiceVersion, UploadType type, byte[] calibrationTableData) {
		log.info("uploadCalibrationToServer begin type: "+type + " calibrationTableData:"+calibrationTableData);
		if(calibrationTableData == null) {
			calibrationTableData = new byte[0];
		}
		
		boolean isCalibration = ((type == UploadType.OUTDOOR_CAL) || (type == UploadType.INDOOR_CAL) || (type == UploadType.INITIAL_CAL));
		boolean isInitialCalibration = false;
		boolean isOutdoorCalibration = false;
		int calibrationCount = 0;
		int uploadNextCount = 0;
		// calPrefs is only set by initialize, which runs before the first upload.
		if(calPrefs == null) {
			initialize(mxServiceVersion);
		}
		SharedPreferences.Editor calEditor =calPrefs.edit();
		if(isCalibration) {
			isInitialCalibration = (type == UploadType.INITIAL_CAL);
			isOutdoorCalibration = (type == UploadType.OUTDOOR_CAL);
			String calCountKey;
			String uploadNextKey;
			// INITIAL_CAL resets both counters to 1 and sets uploadNextCount to 1, so the check
			// below always passes and the next counts are reset from 1.
			if(isInitialCalibration) {
				calibrationCount = 1;
				uploadNextCount = 1;
				calEditor.putInt(CALIBRATION_COUNT_INDOOR, 1);
				calEditor.putInt(CALIBRATION_COUNT_OUTDOOR, 1);
			} else {
				int interval = UPLOAD_INTERVAL_INDOOR;
				if(isOutdoorCalibration) {
					calCountKey = CALIBRATION_COUNT_OUTDOOR;
					uploadNextKey = UPLOAD_NEXT_OUTDOOR_COUNT;
					interval = UPLOAD_INTERVAL_OUTDOOR;
				} else {
					calCountKey = CALIBRATION_COUNT_INDOOR;
					uploadNextKey = UPLOAD_NEXT_INDOOR_COUNT;
				}
				// A missing counter reads as 0 and a missing next count as the interval, so
				// without an initial calibration the first indoor upload happens at count 3 and
				// the first outdoor at count 10.
				calibrationCount = calPrefs.getInt(calCountKey, 0)+1 ;
				calEditor.putInt(calCountKey, calibrationCount);
				uploadNextCount = calPrefs.getInt(uploadNextKey, interval);
			}
		}
		// An exact match is needed; this stays in step because counts rise by one and each upload
		// sets the next count strictly above the current one.
		boolean uploadCalibrationFile = ((!isCalibration) || (isCalibration && (calibrationCount == uploadNextCount)));
		if(uploadCalibrationFile) {
			log.info("uploadCalibrationToServer uploading version: "+UPLOAD_PACKAGE_VERSION  + "  type: "+type + " calibrationCount: "+calibrationCount);
			Context context = AppContext.getContext();
			ApplicationInfo appInfo = context.getApplicationInfo();
			log.info("uploadCalibrationToServer appInfo: "+appInfo.className + " packageName: "+appInfo.packageName + " processName: "+appInfo.processName);
			Map<String,String> deviceInfo = getDeviceAndServiceData(mxServiceVersion);
			
			String jsonPkgString = null;
			try {
				Map<String,Object> upload = new HashMap<String,Object>();
				double uploadTimeStampMillis = System.currentTimeMillis();

				// Converts milliseconds to whole seconds by truncation, e.g. 12345678 ms gives
				// 12345.
				int lastMidnightSecs = (int)(uploadTimeStampMillis*SECS_PER_MILLISEC);
				upload.put("timestampUTCSecs", lastMidnightSecs);
				upload.put("uploadPackageVersion", UPLOAD_PACKAGE_VERSION);
				upload.put("type",type.name());
				upload.put("deviceInfo",deviceInfo);
				
				upload.put("calibrationTableData", calibrationTableData);
				
				JSONObject jsonObj = new JSONObject(upload);
				jsonPkgString = jsonObj.toString();
				log.info("uploadCalibrationToServer pkgJSON\n"+jsonPkgString);
				
			} catch(Throwable t) {
				log.error("uploadCalibrationToServer got Throwable",t);
			}


			// E.g. an indoor upload at count 4 stores 7 as the next indoor count; the initial case
			// stores 4 and 11.
			if(isCalibration) {
				if(isInitialCalibration) {
					calEditor.putInt(UPLOAD_NEXT_INDOOR_COUNT, calibrationCount + UPLOAD_INTERVAL_INDOOR);
					calEditor.putInt(UPLOAD_NEXT_OUTDOOR_COUNT, calibrationCount + UPLOAD_INTERVAL_OUTDOOR);					
				} else {
					String uploadNextKey;
					int intervalCount;
					if(isOutdoorCalibration) {
						uploadNextKey = UPLOAD_NEXT_OUTDOOR_COUNT;
						intervalCount = calibrationCount + UPLOAD_INTERVAL_OUTDOOR;
					} else {
						uploadNextKey = UPLOAD_NEXT_INDOOR_COUNT;
						intervalCount = calibrationCount + UPLOAD_INTERVAL_INDOOR;
					}
					calEditor.putInt(uploadNextKey, intervalCount);
				}
			}
			// Saving before queueing keeps the package on disk if the request fails; a new package
			// overwrites the single file, so only the latest one is pending.
			saveCalibrationUploadPackageInFile(jsonPkgString);
			uploadToServer(jsonPkgString);
		} 
		// Committed whether or not an upload happened, so a counter increment without an upload is
		// still kept.
		calEditor.commit();
		log.info("uploadCalibrationToServer end");
	}

	
	/**
	 * A null package is ignored. Each call creates a new request queue, and the request is only
	 * queued here, with its result handled later in the listeners.
	 */
	private static void uploadToServer(String jsonPkgString) {
		Context context = AppContext.getContext();
		RequestQueue queue = Volley.newRequestQueue(context);
		if(jsonPkgString != null) {
			try {
				JSONObject jsonToUpload = new JSONObject(jsonPkgString);
			    // Volley sends a JsonObjectRequest with a non-null body as a POST.
			    JsonObjectRequest jsObjRequest = new JsonObjectRequest(CALIBRATION_UPLOAD_URL, jsonToUpload, 
			    		new Response.Listener<JSONObject>() {

				    @Override
				    public void onResponse(JSONObject response) {
				            try {
				            	log.info("uploadToServer got volley response: "+response.toString(4));
				            	String r = response.toString(4);
				            	// Success is a substring test on the indented response text, so
				            	// "ok" anywhere in a key or value counts and deletes the pending
				            	// file.
				            	if(r.contains(CALIBRATION_UPLOAD_SUCCESS)) {
				            		deleteCalibrationUploadFile();
				            	}
				            } catch (JSONException e) {
				            	log.error("uploadToServer JsonObjectRequest got JSONExcepion",e);
				            }
				    }
				},new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	// On error the file is kept, so uploadCalibrationFromFile can send it
		            	// again later.
		            	log.error("uploadToServer JsonObjectRequest got VolleyError", error);
		            }
		        }
			    );
				int requestTimeout = INITIAL_TIMEOUT_MILLISECS;
				int maxRetries = MAX_NUMBER_OF_RETRIES;
				float backoffMultiplier = BACKOFF_MULTIPLIER;
				RetryPolicy retryPolicy = new DefaultRetryPolicy(requestTimeout,maxRetries,backoffMultiplier);
				jsObjRequest.setRetryPolicy(retryPolicy);
    	   	    	    	   	    	
				log.info("uploadToServer adding upload request to Volley queue");
				queue.add(jsObjRequest);
			} catch (JSONException e) {
				log.error("uploadToServer JsonObjectRequest got JSONException",e);
			} catch(Exception ee) {
				log.error("uploadToServer got Exception", ee);
			}
		} 
	}
	
	
	
	/**
	 * Used for every package; the map becomes the "deviceInfo" object, with the ANDROID_ID setting
	 * as the device ID and OS and app details from Build and ApplicationInfo.
	 */
	private static Map<String, String> getDeviceAndServiceData(String mxServiceVersion) {
		Context context = AppContext.getContext();
		ApplicationInfo appInfo = context.getApplicationInfo();

		Map<String,String> deviceInfo = new HashMap<String,String>();
		deviceInfo.put("activityEngineVersion", mxServiceVersion);
		ContentResolver contentResolver = context.getContentResolver();
		String androidID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
		deviceInfo.put("deviceID", androidID);
		deviceInfo.put("model", android.os.Build.MODEL);
		deviceInfo.put("platformOS", "Android");
		deviceInfo.put("releaseVersion", android.os.Build.VERSION.RELEASE);
		deviceInfo.put("sdkVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
		deviceInfo.put("applicationPackage", appInfo.packageName);
		log.info("getDeviceAndServiceData deviceInfo: "+deviceInfo);
		return deviceInfo;
	}
	
	/**
	 * FileWriter without append truncates, so each call replaces the previous package; a null
	 * package leaves the file as it is.
	 */
	private static void saveCalibrationUploadPackageInFile(String pkgString) {
		if(pkgString != null) {
			Context context = AppContext.getContext();
			File appFilesDir = context.getFilesDir();
			String strFilesDirPath = appFilesDir.getAbsolutePath();
			String strCalUploadDataFilePath = strFilesDirPath + File.separator + CALIBRATION_UPLOAD_FILE_NAME;
			// save the calibration upload package in a file for later uploading
			try {
				File outputFile = new File(strCalUploadDataFilePath);
				BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
				writer.write(pkgString);
				
				log.info("saveCalibrationUploadPackageInFile wrote a calibration package to a file for later uploading");
				writer.close();

			}
			catch (IOException e1) {
				log.error("saveCalibrationUploadPackageInFile got IOException", e1);
			}
			catch(Exception e) {
				log.error("saveCalibrationUploadPackageInFile got Exception", e);
			}
		}
	}

	
	/**
	 * Resends the last saved package if the file exists. It does not delete the file itself; only
	 * a success response in uploadToServer does.
	 */
	public static void uploadCalibrationFromFile() {
		Context context = AppContext.getContext();
		File appFilesDir = context.getFilesDir();
		String strFilesDirPath = appFilesDir.getAbsolutePath();
		String strCalUploadDataFilePath = strFilesDirPath + File.separator + CALIBRATION_UPLOAD_FILE_NAME;
		File inFile = new File(strCalUploadDataFilePath);
		log.info("uploadCalibrationFromFile file path: "+inFile.getAbsolutePath());
		if(inFile.exists()) {
			long lastModifiedUTCMillis = inFile.lastModified();
			log.info("uploadCalibrationFromFile file last modified: "+lastModifiedUTCMillis);

			// The length is cast to int and sizes the buffer for a single read of the whole file.
			int fileLengthBytes = (int) inFile.length();

			byte[] bytes = new byte[fileLengthBytes];


			FileInputStream fis = null;
			try {
				fis = new FileInputStream(inFile);
				//read file into bytes[]
				fis.read(bytes);
				
				// Bytes are decoded with the platform default charset before being parsed again as
				// JSON in uploadToServer.
				String pkgJSON = new String(bytes);
				log.info("uploadCalibrationFromFile pkgJSON: "+pkgJSON);
				
				uploadToServer(pkgJSON);

			}
			catch(Exception e) {
				log.error("uploadCalibrationFromFile got Exception", e);
			}
			finally {
				if(fis != null) {
					try {
						fis.close();
					}
					catch(IOException ee) {
						log.error("uploadCalibrationFromFile got Exception", ee);
					}
				}
				
			}
		}

	}
	
	/**
	 * Called only from the success listener in uploadToServer; if no file exists, nothing is done.
	 */
	private static void deleteCalibrationUploadFile() {
		Context context = AppContext.getContext();
		File appFilesDir = context.getFilesDir();
		String strFilesDirPath = appFilesDir.getAbsolutePath();
		String strCalUploadDataFilePath = strFilesDirPath + File.separator + CALIBRATION_UPLOAD_FILE_NAME;
		File delFile = new File(strCalUploadDataFilePath);
		if(delFile.exists()) {
			delFile.delete();
			log.info("deleteCalibrationUploadFile deleted the calibration upload file: "+strFilesDirPath);
		}
	}

}
