/*
 * Builds the JSON bodies of the client's server requests on a caller-supplied
 * android.util.JsonWriter, and one body returned as a string through org.json. Each public write
 * method opens one top-level object, usually begins it with startRequest's version and
 * initiating-device id, adds its own fields and closes it; the caller owns the writer and whatever
 * it writes to. Upload requests read one UTC day of slots with generator type SERVER from the
 * database's slot store through cursors and pass each row to the matching writeSlot overload. The
 * web-UI requests share the startWebuiRequest header, and hasSlots runs the same day query only to
 * test for rows.
 */
package com.telnonex.actrack;

import android.util.JsonWriter;
import android.util.Log;

import com.telnonex.band.Database;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.core.threads.StoppableThread;
import com.telnonex.data.ActivitySlot;
import com.telnonex.data.ActivityStore;
import com.telnonex.data.DataExporter;
import com.telnonex.data.GeneratorType;
import com.telnonex.data.Generator;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.Slot;
import com.telnonex.data.SlotCursor;
import com.telnonex.data.SlotStore;
import com.telnonex.data.SlotType;
import com.telnonex.data.SleepSlot;
import com.telnonex.data.User;
import com.telnonex.data.WeightSlot;
import com.telnonex.logging.Logger2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helper with only static members; every method takes the writer or store it works on,
 * so calls can be made in any order as long as each writer holds one request.
 */
class JsonRequestWriter
{
	/**
	 * Sent as the "version" field by startRequest and by the requests that write their header by
	 * hand; the activation-sync request also sends it as "clientversion".
	 */
	public static final String VERSION = "v2";
	
	private static Logger2 log = Logger2.getLogger(JsonRequestWriter.class);
	
	/**
	 * Writes two name/value pairs into an object the caller has already opened with beginObject;
	 * it neither opens nor closes the object, so it must run right after beginObject and before
	 * any endObject.
	 */
	private static void startRequest(JsonWriter writer, long id) throws IOException
	{ 	
		writer.name("version");
		writer.value(VERSION);
	    writer.name("initiatingDeviceId"); 
	    writer.value(id);
	}
    
	/**
	 * Writes the clientDevices array in a fixed order: an entry for each external token set
	 * present in registrationTokens, then one entry per listed device except the device whose uuid
	 * matches, and finally the initiating device. The entry for the matching device is not written
	 * on its own; its priority and non-null providerId are carried into the final entry instead.
	 * uuid must be non-null whenever devices is non-null, because it is the receiver of equals.
	 */
	private static void writeClientDevice(JsonWriter writer, String uuid, String registrationId, Map<String, String> registrationTokens,
			ActrackClient.ClientDevice[] devices, String providerId) 
		throws IOException
	{
		// Stays 0 unless a listed device matches uuid; the last matching device wins if several
		// do.
		long priority = 0;
		writer.name("clientDevices"); 
		writer.beginArray();

		if (registrationTokens != null)
		{
			// Both the token and its scope key must be present; with either one missing nothing is
			// written for this source.
			if(registrationTokens.containsKey("up")
					&& registrationTokens.containsKey("upTokenScope"))
			{
				writer.beginObject();
				
				writer.name("providerId");
				writer.value("jawbone_up");

				writer.name("manufacturer");
				writer.value("jawbone_up");

				writer.name("priority"); 
				// Written as a long, so it matches the long priority values of the other entries.
				writer.value(0L);

				writer.name("token"); 
				writer.value(registrationTokens.get("up"));

				writer.name("tokenScope");
				writer.value(registrationTokens.get("upTokenScope"));

				writer.name("status");
				writer.value("Active");

				writer.name("serialNumber");
				writer.value("0");

				writer.name("uuid");
				writer.value("0");

				writer.name("type");
				writer.value("External Data Source");

				writer.endObject();
			}
			
			// This source needs three keys, token, scope and secret; two of the three are not
			// enough.
			if(registrationTokens.containsKey("fitbit")
					&& registrationTokens.containsKey("fitbitTokenScope")
					&& registrationTokens.containsKey("fitbitTokenSecret"))
			{
				writer.beginObject();

				writer.name("providerId"); 
				writer.value("Fitbit");

				writer.name("manufacturer");
				writer.value("Fitbit");

				writer.name("priority");
				writer.value(0L);

				writer.name("token"); 
				writer.value(registrationTokens.get("fitbit"));

				writer.name("tokenScope");
				writer.value(registrationTokens.get("fitbitTokenScope"));

				writer.name("tokenSecret");
				writer.value(registrationTokens.get("fitbitTokenSecret"));

				writer.name("status");
				writer.value("Active");

				writer.name("serialNumber");
				writer.value("0");

				writer.name("uuid");
				writer.value("0");

				writer.name("type");
				writer.value("External Data Source");

				writer.endObject();
			}	
		}
		
		if (devices != null)
		{
			for(ActrackClient.ClientDevice device : devices) 
			{
				// Example: with uuid "A" and devices "A" (priority 3) and "B" (priority 1), only
				// "B" is written here and the final entry gets priority 3.
				if(uuid.equals(device.uuid))
				{
					priority = device.priority;
					if (device.providerId != null)
						providerId = device.providerId;
				}
				else
				{
					writer.beginObject();
					
					if(device.manufacturer != null)
					{
						writer.name("manufacturer"); 
						writer.value(device.manufacturer);
					}

					if (device.model != null)
					{
						writer.name("model"); 
						writer.value(device.model);
					}
					
					writer.name("serialNumber"); 
					writer.value(device.uuid);

					// Scope and secret are written only together with a token, even when they are
					// null themselves.
					if (device.token != null)
					{
						writer.name("token"); 
						writer.value(device.token);

						writer.name("tokenScope"); 
						writer.value(device.tokenScope);

						writer.name("tokenSecret");
						writer.value(device.tokenSecret);
					}

					if (device.status != null)
					{
						writer.name("status"); 
						writer.value(device.status);
					}

					writer.name("priority"); 
					writer.value(device.priority);

					writer.name("hardwareVersion"); 
					writer.value(device.hardwareVersion);

					if (device.providerId != null)
					{
						writer.name("providerId"); 
						writer.value(device.providerId);
					}

					writer.name("uuid"); 
					writer.value(device.uuid);

					writer.endObject();
				}
			}	
		}

		// The initiating device is always the last array element and always present, even when
		// there are no tokens and devices is null.
		writer.beginObject();
		if (registrationId != null)
		{
			writer.name("deviceNotificationToken");
			writer.value(registrationId);
		}
		// Fixed at 0 and flagged as initiating; the real identity travels in uuid and
		// serialNumber, which both carry the same value.
		writer.name("deviceId");
		writer.value(0L);

		writer.name("isInitiatingDevice");
		writer.value(true);

		writer.name("manufacturer");
		writer.value(android.os.Build.MANUFACTURER);

		writer.name("model");
		writer.value(android.os.Build.MODEL);

		writer.name("priority");
		writer.value(priority);

		writer.name("providerId");
		// Either the caller's value or the one taken from the matching device above.
		writer.value(providerId);

		writer.name("uuid");
		writer.value(uuid);

		writer.name("serialNumber");
		writer.value(uuid);

		writer.endObject();

		writer.endArray(); 
	}

	/**
	 * Writes the clientUser object from the default user's profile plus the optional name fields;
	 * user.profile must be non-null. Null display, first or last names are omitted rather than
	 * sent as null.
	 */
	private static void writeClientUser(JsonWriter writer, User user, String display, String first, String last, long lastUpdateTsecs, 
			ActrackClient.NotifySettings notifySettings) 
		throws IOException
	{
		writer.name("clientUser"); 
		writer.beginObject();

		writer.name("birthYearGmtSecs");
		writer.value(user.profile.birthTime());

		if (display != null)
		{ 
			writer.name("displayName");
			writer.value(display);
		}
		
		if (first != null)
		{
			writer.name("firstName");
			writer.value(first);
		}
		
		if (last != null)
		{
			writer.name("lastName");
			writer.value(last);
		}

		writer.name("heightMeters");
		// Profile keeps centimetres and the server gets metres, e.g. 175 cm becomes 1.75.
		writer.value(user.profile.heightCm() / 100.0);

		writer.name("isFemale");
		writer.value(user.profile.isFemale());

		writer.name("locale");
		// Locale.toString gives the language_COUNTRY form, for example en_US.
		writer.value(Locale.getDefault().toString());

		// Find current time zone
		writer.name("timezone");
		// A zone ID taken from the device default, not a fixed offset, so the server can apply
		// daylight-saving rules.
		writer.value(TimeZone.getDefault().getID());
		
		writer.name("lastUpdateTimestampSecs");
		writer.value(lastUpdateTsecs);
		
		writer.name("weightKgs");
		writer.value(user.profile.weightKg());

		if (user.profile.teamName() != null)
		{
			writer.name("teamName");
			writer.value(user.profile.teamName());
		}
		if (notifySettings != null) 
		{
			writer.name("notifyStartTimeSecs");
			writer.value(notifySettings.notifyStartTimeSecs);
			
			writer.name("notifyEndTimeSecs");
			writer.value(notifySettings.notifyEndTimeSecs);
			
			writer.name("notifyMultipleAvailable");
			writer.value(notifySettings.notifyMultipleAvailable);
			
			writer.name("notifyMotivationAlert");
			writer.value(notifySettings.notifyMotivationAlert);
			
			writer.name("notifyStarEarned");
			writer.value(notifySettings.notifyStarEarned);
			
			writer.name("notifySounds");
			writer.value(notifySettings.notifySounds);
			
			writer.name("notifyNeedToSync");
			writer.value(notifySettings.notifyNeedToSync);
			
			// Boxed flags: null means the user never chose, so the field is left out; a set flag
			// is sent as the string "T" or "F", not as a JSON boolean.
			if(notifySettings.primaryOptInFlag != null) {
				writer.name("primaryOptInFlag");
				writer.value(notifySettings.primaryOptInFlag ? "T" : "F");
			}
			
			if(notifySettings.thirdPartyOptInFlag != null) {
				writer.name("thirdPartyOptInFlag");
				writer.value(notifySettings.thirdPartyOptInFlag ? "T" : "F");
			}
		}
		writer.endObject();
	}
	
	/**
	 * Writes one MOVES entry, but only when the slot has steps, distance, calories or a valid
	 * location; a slot with none of these produces no output, so the enclosing array may be
	 * shorter than the cursor or empty.
	 */
	private static void writeSlot(JsonWriter writer, ActivitySlot slot) throws IOException
	{
		GeoLocation geo = slot.getLocation();
		
		if (slot.steps() != 0 || slot.distanceM() != 0.0 || slot.kcals() != 0 || 
				geo != null && geo.valid())
		{
			writer.beginObject();
			writer.name("activityType");
			writer.value("MOVES");
		    writer.name("steps"); 
		    writer.value(slot.steps());
		
		    writer.name("distMeters");
		    writer.value(slot.distanceM());
		    
		    writer.name("aerobic");
		    writer.value(slot.aerobic());
		    
		    writer.name("kiloCals");
		    writer.value(slot.kcals());
		    
		    writer.name("activeTimeSecs");
		    writer.value(slot.activeTime());

		    writer.name("timeGmtSecs");
		    writer.value(slot.getTimestamp());

			writer.name("gmtOffsetToDeviceLocal");
			writer.value(slot.utOffset());

			// Same validity test as the outer condition; a slot kept only for its metrics is sent
			// without coordinates.
			if (geo != null && geo.valid())
		    {
		    	writer.name("latitude");
		    	writer.value(geo.latitude);
		    	
		    	writer.name("longitude");
		    	writer.value(geo.longitude);
		    	
		    	writer.name("altitude");
		    	writer.value(geo.altitudeM);
		    }
			
		    writer.endObject();		    
		}
	}

	/**
	 * Writes one BIOMETRICS entry unless both weight and body fat are zero; a slot with only one
	 * of them set is still sent, carrying the zero for the other.
	 */
	private static void writeSlot(JsonWriter writer, WeightSlot slot) throws IOException
	{
		if (slot.weightKg() != 0 || slot.bodyFatPct() != 0)
		{
			writer.beginObject();
			writer.name("activityType");
			writer.value("BIOMETRICS");
		    
		    writer.name("timeGmtSecs");
		    writer.value(slot.getTimestamp());
		    
		    writer.name("weightKgs");
		    writer.value(slot.weightKg());
		    
		    writer.name("bodyFat");
		    writer.value(slot.bodyFatPct());
		    
		    writer.endObject();			
		}
	}

	/**
	 * Unlike the other two overloads, this one always writes an entry, with no emptiness test;
	 * sleepType is left out when null and coordinates only when the location is valid.
	 */
	private static void writeSlot(JsonWriter writer, SleepSlot slot) throws IOException
	{
		GeoLocation geo = slot.getLocation();

		writer.beginObject();
		writer.name("activityType");
		writer.value("SLEEP");

		if (slot.sleepType() != null)
		{
			writer.name("sleepType");
			writer.value(slot.sleepType().value());
		}

		writer.name("sleepQuality");
		writer.value(slot.sleepMetric());

		writer.name("timeGmtSecs");
		writer.value(slot.getTimestamp());

		writer.name("gmtOffsetToDeviceLocal");
		writer.value(slot.utOffset());

		if (geo != null && geo.valid())
		{
			writer.name("latitude");
			writer.value(geo.latitude);

			writer.name("longitude");
			writer.value(geo.longitude);

			writer.name("altitude");
			writer.value(geo.altitudeM);
		}
		writer.endObject();
	}
	
	// return true if there are any activity slots for the given day
	static boolean hasSlots(Database database, int year, int month, int day, Set<SlotType> types) 
	{		
		// Casts to DatabaseImpl, so any other Database implementation raises ClassCastException
		// here.
		SlotStore slotStore = ((DatabaseImpl)database).astore().slotStore();
	    
		// setTimeZone comes before the field sets so the fields are read as UTC; every field from
		// year down to millisecond is set because getInstance starts from the current time.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.set(Calendar.YEAR, year); 
		// Callers pass a 1-based month and Calendar counts from 0, so month 3 becomes index 2.
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DAY_OF_MONTH, day);		
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		long startSecs = c.getTimeInMillis() / 1000;
		
		// Adding one day then taking away one second gives the last second of the same day, so a
		// day starting at S has endSecs S + 86399 and the window is inclusive at both ends.
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.SECOND, -1);
		
		long endSecs = c.getTimeInMillis() / 1000;
		
		//get a slot cursor with the given start and end times
		ArrayList<SlotType> slotTypes = new ArrayList<SlotType>(); 
		
		// MONITOR in the request also covers RECORDING slots, matching the query used by
		// writeSlots.
		if(types.contains(SlotType.MONITOR)) {
			slotTypes.add(SlotType.MONITOR);
			slotTypes.add(SlotType.RECORDING);
		}
		
		if(types.contains(SlotType.SLEEP))
			slotTypes.add(SlotType.SLEEP);
		
		if(types.contains(SlotType.WEIGHT))
			slotTypes.add(SlotType.WEIGHT);
				

		ArrayList<GeneratorType>genTypes = new ArrayList<GeneratorType>();
		genTypes.add(GeneratorType.SERVER);
		
		// Same query arguments as writeSlots, so a true result here means an upload for the same
		// day and types would find at least one row.
		SlotCursor intervals = slotStore.getSlotsByGeneratorCharacteristics(slotTypes, genTypes,
				false, null, false, startSecs, 
				endSecs, false, true, false, 0);
		
		if (intervals != null)
		{
			try
			{
				log.debug("# of slots, %d", intervals.size());
	
	            intervals.moveToFirst();
	            if(!intervals.isAfterLast()) {
		            Slot slot = intervals.slot();
		            // Returns on the first row; the finally block still closes the cursor before
		            // the method returns.
		            return true;
	            }
			}
			finally
			{
				intervals.close();
	        }
		}
		
		return false;
	}

	/**
	 * Writes the clientSlotList object: one named array per requested slot type, each from its own
	 * cursor query over the UTC day, then initiatingDeviceId as the last field inside the object.
	 */
	private static void writeSlots(JsonWriter writer, long initiatingDeviceId, SlotStore slotStore, int year, int month, int day,
			Set<SlotType> types) 
		throws IOException
	{		

	    Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.set(Calendar.YEAR, year); 
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DAY_OF_MONTH, day);		
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		long startSecs = c.getTimeInMillis() / 1000;
		
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.SECOND, -1);
		
		long endSecs = c.getTimeInMillis() / 1000;
		
		//get a slot cursor with the given start and end times
		ArrayList<SlotType> slotTypes = new ArrayList<SlotType>(); 

		ArrayList<GeneratorType>genTypes = new ArrayList<GeneratorType>();
		genTypes.add(GeneratorType.SERVER);

		writer.name("clientSlotList");
		writer.beginObject();
		
		if(types.contains(SlotType.MONITOR)) 
		{
			slotTypes.clear();
			slotTypes.add(SlotType.MONITOR);
			slotTypes.add(SlotType.RECORDING);
			
			SlotCursor slots = slotStore.getSlotsByGeneratorCharacteristics(slotTypes, genTypes,
					false, null, false, startSecs, 
					endSecs, false, true, false, 0);
			
			// A null cursor means the array name is not written at all, which differs from an
			// empty array written for a cursor with no rows.
			if (slots != null)
			{				
				writer.name("clientMoveSlots");				
				writer.beginArray();
				try
				{
					Slot slot;
					
					slots.moveToFirst();
					long lastslottime = 0;
					long ndumpedslots = 0;
					while(!slots.isAfterLast()) {
						slot = slots.slot();
						// The cursor must yield ActivitySlot rows for both MONITOR and RECORDING;
						// another slot class would raise ClassCastException.
						ActivitySlot s = (ActivitySlot)slot;
						JsonRequestWriter.writeSlot(writer, s);
						lastslottime = slot.getTimestamp();
						// Counts every row read, whether or not writeSlot wrote an entry for it,
						// so the logged count can exceed the array length.
						ndumpedslots++;
						slots.moveToNext();
					}

					log.debug("timeGmtSecs:%d", lastslottime);
					log.debug("slot count:%d slots sent: %d", slots.size(), ndumpedslots);
				}
				finally
				{
					slots.close();
				}
				// endArray comes after the finally block, so the cursor is closed whether or not
				// writing throws, and the array is closed only on success.
				writer.endArray();
			}
		}
		
		if(types.contains(SlotType.WEIGHT)) 
		{
			slotTypes.clear();
			slotTypes.add(SlotType.WEIGHT);
			
			SlotCursor slots = slotStore.getSlotsByGeneratorCharacteristics(slotTypes, genTypes,
					false, null, false, startSecs, 
					endSecs, false, true, false, 0);
			
			if (slots != null)
			{
				writer.name("clientBiometricSlots");				
				writer.beginArray();
				try
				{
					slots.moveToFirst();
					while(!slots.isAfterLast()) {
						WeightSlot s = (WeightSlot)slots.slot();
						JsonRequestWriter.writeSlot(writer, s);
						slots.moveToNext();
					}
				}
				finally
				{
					slots.close();
				}
				writer.endArray();
			}
		}
		
		if(types.contains(SlotType.SLEEP)) 
		{
			slotTypes.clear();
			slotTypes.add(SlotType.SLEEP);
			
			SlotCursor slots = slotStore.getSlotsByGeneratorCharacteristics(slotTypes, genTypes,
					false, null, false, startSecs, 
					endSecs, false, true, false, 0);
			
			if (slots != null)
			{
				writer.name("clientSleepSlots");				
				writer.beginArray();
				try
				{
					slots.moveToFirst();
					while(!slots.isAfterLast()) {
						SleepSlot s = (SleepSlot)slots.slot();
						JsonRequestWriter.writeSlot(writer, s);
						slots.moveToNext();
					}
				}
				finally
				{
					slots.close();
				}
				writer.endArray();
			}
		}

		
		// Sent inside clientSlotList as well as in the top-level header.
		writer.name("initiatingDeviceId");
		writer.value(initiatingDeviceId);
		
		writer.endObject();
	}
	
	
	
	/**
	 * Writes the init body: header with initiating id -1, the client device list, the user object
	 * only when writeClientUser is set, then the external-device fetch flag. The default user is
	 * read from the store even when the user object is skipped.
	 */
	public static void writeInitRequest(JsonWriter writer, String uuid, int deviceId, String registrationId, 
			Map<String, String> registrationTokens, String display, String first, String last, long lastUpdateTsecs, 
			Database db, ActrackClient.ClientDevice[] devices, boolean fetchDataForExtDevices, 
			boolean writeClientUser, String providerId, ActrackClient.NotifySettings notifySettings) 
		throws IOException 
	{
		// Same DatabaseImpl cast as hasSlots; a profile-less default user only fails once
		// writeClientUser dereferences it.
		User user = ((DatabaseImpl)db).astore().userStore().defaultUser();
		
		writer.beginObject();
		
		startRequest(writer, -1);
		
		JsonRequestWriter.writeClientDevice(writer, uuid, registrationId, registrationTokens, devices, providerId); 
		
		if (writeClientUser)
			JsonRequestWriter.writeClientUser(writer, user, display, first, last, lastUpdateTsecs, notifySettings);
		
		writer.name("fetchForExternalDevices");
		writer.value(fetchDataForExtDevices);
			
		writer.endObject();
	}
	
	/**
	 * Writes a time-range fetch body. The parameters map by position: updatedAfterSecs becomes
	 * startTimeGmtSecs, updatedThruSecs becomes modAfterGmtSecs and deviceRequestEnd becomes
	 * endTimeGmtSecs. A null limit or pagination token leaves that field out.
	 */
	public static void writeFetchRequest(JsonWriter writer, long sessionId, long updatedAfterSecs, long updatedThruSecs, 
			long deviceRequestEnd, Integer limit, String pagination)
		throws IOException
	{				
		 	writer.beginObject();
		 	
		 	startRequest(writer, sessionId);
		    
		    writer.name("startTimeGmtSecs");
		    writer.value(updatedAfterSecs);

			writer.name("modAfterGmtSecs");
			writer.value(updatedThruSecs);

			writer.name("endTimeGmtSecs");
			writer.value(deviceRequestEnd);
		    
		    if (limit != null)
		    {
			    writer.name("resultLimitSize");
			    writer.value(limit.intValue());
		    }

		    if (pagination != null)
		    {
			    writer.name("paginationToken");
			    writer.value(pagination);
		    }

		    writer.endObject();
	}

	/**
	 * Writes the shared web-UI header into an object the caller has opened and must close. The two
	 * range bounds become day strings and the modification bound stays in seconds.
	 */
	private static void startWebuiRequest(JsonWriter writer,long sessionId, long updatedAfterSecs, long updatedThruSecs, 
			long deviceRequestEnd, Integer limit, String pagination, String fetch, String activities)
			throws IOException
	{
		startRequest(writer, sessionId);
		
		writer.name("command");
		writer.value(fetch);
		
		writer.name("dataClass");
		writer.value(activities);
		
		writer.name("startDayYYYYMMDD");
		// The seconds are turned into milliseconds for the %t conversions, which format in the JVM
		// default time zone rather than UTC, e.g. 86400 seconds gives 19700102 when the default
		// zone is UTC.
		writer.value(String.format("%1$tY%1$tm%1$td", updatedAfterSecs*1000L));

		writer.name("modAfterGmtSecs");
		writer.value(updatedThruSecs);
		
		writer.name("endDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", deviceRequestEnd*1000L));
		
		if (limit != null)
		{
		    writer.name("resultLimitSize");
		    writer.value(limit.intValue());
		}
		
		if (pagination != null)
		{
		    writer.name("paginationToken");
		    writer.value(pagination);
		}
	}


	/**
	 * Activities request in which the steps, velocities and multiples summaries all cover the same
	 * day range as the header.
	 */
	public static void writeWebuiRequest(JsonWriter writer, long sessionId, long updatedAfterSecs, long updatedThruSecs, 
			long deviceRequestEnd, Integer limit, String pagination)
			throws IOException
	{
		writer.beginObject();
		startWebuiRequest(writer, sessionId, updatedAfterSecs, updatedThruSecs, deviceRequestEnd, limit, pagination,
				"fetch", "activities");

		writer.name("includeGoals");
		writer.value(true);
		writer.name("includeBasicSummary");
		writer.value(true);

		writer.name("includeStepsSummary");
		writer.value(true);
		writer.name("stepsStartDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", updatedAfterSecs*1000L));
		writer.name("stepsEndDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", deviceRequestEnd*1000L));

		writer.name("includeVelocitiesSummary");
		writer.value(true);
		writer.name("velocitiesStartDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", updatedAfterSecs*1000L));
		writer.name("velocitiesEndDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", deviceRequestEnd*1000L));

		writer.name("includeMultiplesSummary");
		writer.value(true);
		writer.name("includeUserTeamId");
		writer.value(true);
		writer.name("multiplesStartDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", updatedAfterSecs*1000L));
		writer.name("multiplesEndDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", deviceRequestEnd*1000L));

		writer.endObject();
	}

	/**
	 * Same shape as the other overload, but each summary has its own start day and all of them end
	 * on deviceRequestEnd's day.
	 */
	public static void writeWebuiRequest(JsonWriter writer, long sessionId, long updatedAfterSecs, long stepsStart, 
			long multiplesStart,long velocitiesStart, long updatedThruSecs, long deviceRequestEnd, Integer limit, String pagination)
			throws IOException
	{
		writer.beginObject();
		startWebuiRequest(writer, sessionId, updatedAfterSecs, updatedThruSecs, deviceRequestEnd, limit, pagination,
				"fetch", "activities");

		writer.name("includeGoals");
		writer.value(true);
		writer.name("includeBasicSummary");
		writer.value(true);

		writer.name("includeStepsSummary");
		writer.value(true);
		writer.name("stepsStartDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", stepsStart*1000L));
		writer.name("stepsEndDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", deviceRequestEnd*1000L));

		writer.name("includeVelocitiesSummary");
		writer.value(true);
		writer.name("velocitiesStartDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", velocitiesStart*1000L));
		writer.name("velocitiesEndDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", deviceRequestEnd*1000L));

		writer.name("includeMultiplesSummary");
		writer.value(true);
		writer.name("includeUserTeamId");
		writer.value(true);
		writer.name("multiplesStartDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", multiplesStart*1000L));
		writer.name("multiplesEndDayYYYYMMDD");
		writer.value(String.format("%1$tY%1$tm%1$td", deviceRequestEnd*1000L));

		writer.endObject();
	}

	/**
	 * Leaderboard request; resultLimit is an int and is boxed when passed on, so resultLimitSize
	 * is always sent, while the null pagination keeps paginationToken out.
	 */
	public static void writeWebuiLeaderboardRequest(JsonWriter writer, long initiatingDeviceId, long startTime,
			long modAfter, long endTime,boolean includeIndivs, boolean includeTeams, int resultLimit, int startRow, 
			boolean includeUserOrTeam, boolean includeTeamMembers, long teamId)
			throws IOException
	{

		writer.beginObject();
		startWebuiRequest(writer, initiatingDeviceId, startTime, modAfter, endTime, resultLimit, null,
				"fetch", "leaderboard");

		writer.name("includeIndividuals");
		writer.value(includeIndivs);
		writer.name("includeTeams");
		writer.value(includeTeams);
		writer.name("startRow");
		writer.value(startRow);
		writer.name("includeUserOrTeam");
		writer.value(includeUserOrTeam);
		writer.name("includeTeamMembers");
		writer.value(includeTeamMembers);
		// The teamId argument is sent under the name includeTeamId.
		writer.name("includeTeamId");
		writer.value(teamId);
		writer.endObject(); 
	}

		
	/**
	 * Header, then the day's slot lists from writeSlots; sessionId serves both as the header id
	 * and the id inside clientSlotList.
	 */
	public static void writeUploadRequest(JsonWriter writer, long sessionId, Database db, int year, int month, int day, Set<SlotType> types)
			throws IOException 
	{
		writer.beginObject();

		startRequest(writer, sessionId);
				
		writeSlots(writer, sessionId, ((DatabaseImpl)db).astore().slotStore(), year, month, day, types);
	
		writer.endObject();
	}
	
	/**
	 * Carries only version and the account fields, with no initiating device id.
	 */
	public static void writeUserCreateRequest(JsonWriter writer, String device, String password, boolean changeToNamed) 
		throws IOException 
	{
		writer.beginObject();
		
		writer.name("version");
		writer.value(VERSION);

		writer.name("userName");
		writer.value(device);

		writer.name("password");
		writer.value(password);

		writer.name("changeToNamed");
		writer.value(changeToNamed);

		writer.endObject();
	}

	/**
	 * The new name goes in userName and the previous one in oldUserName.
	 */
	public static void writeUserUpdateRequest(JsonWriter writer, String oldDevice, String device, boolean changeToNamed) 
		throws IOException 
	{
		writer.beginObject();
		
		writer.name("version");
		writer.value(VERSION);

		writer.name("userName");
		writer.value(device);

		writer.name("oldUserName");
		writer.value(oldDevice);

		writer.name("changeToNamed");
		writer.value(changeToNamed);

		writer.endObject();
	}
	
	/**
	 * Builds the body with org.json instead of the stream writer and returns it as a string; on
	 * JSONException it prints the trace and returns null, so callers must handle null.
	 */
	public static String getUploadImageJSON(long sessionId, long teamId, boolean userAvatar)
	{
		JSONObject obj = new JSONObject();
		
		try 
		{
			obj.put("version", VERSION);
			
			obj.put("initiatingDeviceId", sessionId);
			
			obj.put("command", "update");
			
			obj.put("dataClass", "image");
			
			// The flag picks the image category; teamId is sent as imageKey in both cases.
			if(userAvatar)
				obj.put("imageCategory", "avatar");
			else
				obj.put("imageCategory", "team");
			
			obj.put("imageType", "JPEG");
			
			obj.put("imageKey", teamId);
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			return null;
		}
		
		return obj.toString();
	}
	
	/**
	 * Team update that sets both the leader and a new name.
	 */
	public static void writeTeamNameUpdateRequest(JsonWriter writer, long sessionId, long teamId, 
			String teamName, long leaderShipOUID) throws IOException
	{
		writer.beginObject();
		
		startRequest(writer, sessionId);
		
		writer.name("command");
		writer.value("update");
		
		writer.name("dataClass");
		writer.value("team");
		
		writer.name("updateFlag");
		writer.value(true);
		
		writer.name("teamId");
		writer.value(teamId);
		
		writer.name("teamLeaderId");
		writer.value(leaderShipOUID);
		
		writer.name("teamName");
		writer.value(teamName);
		
		writer.endObject();		
	}
	
	/**
	 * Same body as the name update, but teamName is always the empty string.
	 */
	public static void writeTeamLeaderUpdateRequest(JsonWriter writer, long sessionId, long teamId, 
			long leaderShipOUID) throws IOException
	{
		writer.beginObject();
		
		startRequest(writer, sessionId);
		
		writer.name("command");
		writer.value("update");
		
		writer.name("dataClass");
		writer.value("team");
		
		writer.name("updateFlag");
		writer.value(true);
		
		writer.name("teamId");
		writer.value(teamId);
		
		writer.name("teamLeaderId");
		writer.value(leaderShipOUID);
		
		writer.name("teamName");
		writer.value("");
		
		writer.endObject();		
	}
	
    /**
     * Writes the header, an id made from "Android" plus the current milliseconds, and the exported
     * store under chronosData, then returns the exporter for the caller. DataExporter.export must
     * write exactly one JSON value for that name, since endObject follows it directly.
     */
    public static DataExporter writeUploadChronosRequest(JsonWriter writer, long sessionId, ActivityStore store, int opts)
    		throws IOException, InterruptedException
    {
		writer.beginObject();

		startRequest(writer, sessionId);

		writer.name("id");
		writer.value("Android" + System.currentTimeMillis()); 
	    
		writer.name("chronosData");
    	// StoppableThread.checkCurrentThread is called just before and just after the export, so
    	// an InterruptedException can leave the object open; the writer is then incomplete and
    	// must not be sent.
    	StoppableThread.checkCurrentThread();
    	DataExporter exporter = DataExporter.export(store, writer, opts);
    	StoppableThread.checkCurrentThread();
		
    	writer.endObject();
    	
    	return exporter;
    }
    
    /**
     * Fetch of chronos data from time 0 up to now, limited to records modified after
     * updatedAfterSecs, newest first.
     */
    public static void writeFetchChronosRequest(JsonWriter writer, long sessionId, long updatedAfterSecs, 
			Integer limit, String pagination)
    		throws IOException, InterruptedException
    {
    	Log.d("ActrackClient", "writeFetchChronosRequest");
    	
    	// Integer division truncates, e.g. 1500 ms gives 1 second.
    	long endTimeGmtSecs = System.currentTimeMillis() / (long) 1000;
    	
    	writer.beginObject();

		startRequest(writer, sessionId);
		
		writer.name("id");
		writer.value("Android" + System.currentTimeMillis()); 
	    
		writer.name("startTimeGmtSecs"); // Earliest date that the application wants back
	    writer.value(0);

		writer.name("modAfterGmtSecs");
		writer.value(updatedAfterSecs);

		writer.name("endTimeGmtSecs");
		writer.value(endTimeGmtSecs);
	    
	    if (limit != null)
	    {
		    writer.name("resultLimitSize");
		    writer.value(limit.intValue());
	    }

	    if (pagination != null)
	    {
		    writer.name("paginationToken");
		    writer.value(pagination);
	    }

	    writer.name("newestToOldest");
	    writer.value(true);

	    writer.name("chronosData");
	    // chronosData is sent as an explicit JSON null rather than left out.
	    writer.nullValue();

	    writer.endObject();   
	    StoppableThread.checkCurrentThread();
    }

	/**
	 * Writes an activation-sync body with one entry per generator whose type is not SERVER, USER
	 * or EMU_LOCAL; the same providerId and vendorId go into every entry. An empty list still
	 * produces an empty activationSynches array.
	 */
	public static void writeActivationSyncRecordRequest(JsonWriter writer, String providerId, String vendorId, List<Generator> generators, Map<String, String> loginFlagMap) throws IOException {
		writer.beginObject();

		writer.name("version");
		writer.value(VERSION);
		
		writer.name("clientversion");
		writer.value(VERSION);
		
		writer.name("command");
		writer.value("update");	
		
		writer.name("dataClass");
		writer.value("user");

		writer.name("dataSubClass");
		writer.value("activationsynch");
		
		writer.name("activationSynches");
		writer.beginArray();
		
		for(Generator g : generators) {
			switch(g.type()) {
			case SERVER:
			case USER:
			case EMU_LOCAL:
				break;//Don't send these
				
			default:
				writer.beginObject();
				
				writer.name("lastSynchTimeGmtSecs");
				writer.value(g.lastSyncTimeUT());
				
				writer.name("manufacturer");
				writer.value(g.productionInfo().brandId());
				
				writer.name("model");
				writer.value(g.productionInfo().modelId());
				
				writer.name("providerId");
				writer.value(providerId);
				
				writer.name("serialNumber");
				writer.value(g.serial());
				
				writer.name("vendorId");
				writer.value(vendorId);
				
				writer.endObject();
			}
		}
		
		writer.endArray();
		
		// Each map entry becomes an extra top-level string field after the array; a null or empty
		// map adds nothing.
		if(loginFlagMap != null && loginFlagMap.size() > 0) {
			for (Map.Entry<String,String> entry : loginFlagMap.entrySet()) {
				log.info("writeActivationSyncRecordRequest: Outputting extra: %s -> %s ", entry.getKey(), entry.getValue());
				writer.name(entry.getKey());
				writer.value(entry.getValue());
			}
		}
		
		writer.endObject();
	}
	
	public static void writeFetchOptInParamsRequest(JsonWriter writer) throws IOException {
		writer.beginObject();
		
		writer.name("version");
		writer.value(VERSION);
		
		writer.name("command");
		writer.value("fetch");
		
		writer.name("dataClass");
		writer.value("urlparams");
		
		writer.name("dataSubClass");
		writer.value("optin");

		writer.endObject();
	}

	/**
	 * Writes the OAuth2 token body; scopeString is split on commas into the scopes array.
	 */
	public static void writeOAuth2TokenRequest(JsonWriter writer, String clientId, String secret, String scopeString)
			throws IOException {

		writer.beginObject();

		writer.name("clientID");
		writer.value(clientId);

		writer.name("scopes");
		writer.beginArray();

		// String.split keeps spaces and drops trailing empty parts, so "a, b," gives "a" and " b",
		// while an empty string gives one empty scope; a null scopeString throws
		// NullPointerException.
		String [] scopes = scopeString.split(",");
		for(String scope : scopes) 	{
			writer.value(scope);
		}

		writer.endArray();

		writer.name("secret");
		writer.value(secret);

		writer.endObject();
	}
}
