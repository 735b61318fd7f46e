/*
 * An ordered list of preferred time-zone ids that round-trips through a comma-separated string. It
 * can be resolved into TimeZoneInfo records through the TUserPreferredTimeZone table. Duplicates
 * are kept, since neither add nor parsing checks has.
 */
package com.telnonex.data;

import android.util.Log;

import com.telnonex.common.ErrorCode;
import com.telnonex.common.ErrorException;

import java.util.ArrayList;

public class TimeZoneIdList
{
	private ArrayList<Long> vec;

	public TimeZoneIdList()
	{
		vec = new ArrayList<Long>();
	}

	public TimeZoneIdList(TimeZoneIdList rhs)
	{
		vec = new ArrayList<Long>();
		vec.addAll(rhs.vec);
	}
	
	public TimeZoneIdList(String s)
	{
		vec = new ArrayList<Long>();
		// Empty pieces are skipped and unparsable ones are logged and dropped, so "3,,x,7" gives
		// [3, 7].
		String[] sarr = s.split(",");
		
		for(String piece:sarr)
		{
			if ( !piece.equals("") )
			{
				try
				{
					vec.add(Long.parseLong(piece));
				}
				catch (NumberFormatException e)
				{
					Log.e("PreferredTimeZoneIdList","Error parsing string: \"" + piece + "\"", e);
				}	
			}
		}
	}

	public boolean has(long id)
	{
		return vec.contains(id);
	}

	public String toString ()
	{
		StringBuilder rv = new StringBuilder();
	
		for(Long id: vec)
		{
			rv.append(id).append(',');
		}
		// Removes the trailing comma, so [3, 7] becomes "3,7", which the String constructor parses
		// back; an empty list gives an empty string.
		if (rv.length() > 0)
			rv.setLength(rv.length()-1);//chomp;
		
		return rv.toString();
	}
	
	public RecordList asTZInfoVector()
	{
		RecordList listTZ = new RecordList();
			
		try
		{
			ActivityStore2 db = ActivityStore2.getInstance();
			TimeZoneInfo tz;
			String iana_name;
			long id;
			String[] whereargs = new String[1];
			
			for (long it: vec)
			{
				id = it;
				whereargs[0] = String.valueOf(id);
				iana_name = db.db.stringForQuery("TUserPreferredTimeZone", "szNameIana", "_id=?", whereargs);
				tz = TimeZoneInfo.timezoneInfoForIanaName(iana_name);
				
				// The first id whose name or offsets are invalid throws, and the catch below
				// returns only the zones resolved before it.
				if ( !tz.validName() ) throw new ErrorException(ErrorCode.PARSE_ERROR);
				if ( !tz.validOffsetData() ) throw new ErrorException(ErrorCode.SYSTEM_SERVICE_ERROR);
			
				tz.setId(id);
				listTZ.add(tz);
			}
		}
		catch (ErrorException ex)
		{
			Log.e("BKC DEBUG","Exception converting id list to tz info:",ex);
		}

		return listTZ;
	}

	public void clear()
	{
		vec.clear();
	}

	public void copyFrom(TimeZoneIdList rhs)
	{
		vec.clear();
		vec.addAll(rhs.vec);
	}
	
	public int size()
	{
		return vec.size();
	}

	public void add(long id)
	{
		vec.add(id);
	}
}
