/*
 * One cadence and step-count row of TRecordingHistogram, linked to a recording. Helpers read it
 * from a cursor, build its select SQL, and give the insert values and an _id-based where clause.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

public class RecordingHistogram
{
	private long id;
	long recordingId;
	private int cadence;
	private int steps;

	public RecordingHistogram()
	{
	}

	public RecordingHistogram(RecordingHistogram from)
	{
		assign(from);
	}

	public RecordingHistogram(int cadence, int steps)
	{
		this.cadence = cadence;
		this.steps = steps;
	}

	/**
	 * Expects the _H aliased columns that select_sql_for_id produces; on a cursor without them
	 * getColumnIndex returns -1.
	 */
	public RecordingHistogram(Cursor cursor)
	{
		id = cursor.getLong(cursor.getColumnIndex("_id_H"));
		recordingId = cursor.getLong(cursor.getColumnIndex("_recordingId_H"));
		cadence = cursor.getInt(cursor.getColumnIndex("nCadMs_H"));
		steps = cursor.getInt(cursor.getColumnIndex("nStepCount_H"));
	}

	/**
	 * A zero recordingId counts as not loaded, which is the state after the default constructor or
	 * the (cadence, steps) constructor.
	 */
	public boolean ok()
	{
		return (recordingId != 0);
	}

	public long getRecordingId()
	{
		return recordingId;
	}

	public int getSteps()
	{
		return steps;
	}

	public int getCadence()
	{
		return cadence;
	}
	
	public long dbid()
	{
		return id;
	}

	/**
	 * The argument is matched against _recordingId, not _id, so this selects every histogram row
	 * of one recording; for 42 the SQL ends with WHERE _recordingId=42.
	 */
	static String select_sql_for_id(long id)
	{
		StringBuilder sb = null;

		sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append("_id AS _id_H");
		sb.append(",");
		sb.append("_recordingId AS _recordingId_H");
		sb.append(",");
		sb.append("nCadMs AS nCadMs_H");
		sb.append(",");
		sb.append("nStepCount AS nStepCount_H");
		sb.append(" FROM ");
		sb.append("TRecordingHistogram");
		sb.append(" WHERE ");
		sb.append("_recordingId");
		sb.append("=");
		sb.append(id);

		return sb.toString();
	}

	ContentValues getContentValues()
	{
		// _id is not included, only the recording link and the two values.
		ContentValues cv = new ContentValues();

		cv.put("_recordingId", recordingId);
		cv.put("nCadMs", cadence);
		cv.put("nStepCount", steps);

		return cv;
	}

	/**
	 *  Must be synced with getWhereString()
	 */
	String[] getWhereArgs()
	{
		String[] args = new String[1];

		args[0] = String.valueOf(id);/* _id */

		return args;
	}

	private void assign(RecordingHistogram from)
	{
		this.id = from.id;
		this.recordingId = from.recordingId;
		this.cadence = from.cadence;
		this.steps = from.steps;
	}
	
	String getTableName()
	{
		return "TRecordingHistogram";
	}
	
	/**
	 *  Must be synced with getWhereArgs()
	 */
	String getWhereString()
	{
		return "_id=?";
	}
}
