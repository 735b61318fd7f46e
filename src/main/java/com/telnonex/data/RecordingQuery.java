/*
 * Adds recording types and a range flag to the query builder; generateJoin turns the inherited
 * join map into SQL, joining TRecording first and without LEFT for range queries. A copy shares
 * its types list with its source, so changes to one's types show in the other.
 */
package com.telnonex.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * QueryBuilder for Recordings of a set of recording types.  A range query joins TRecording
 * directly; all other joins are LEFT JOINs.
 *
 * @see QueryBuilder
 */
public class RecordingQuery extends QueryBuilder
{
	public RecordingQuery()
	{
	}
	public RecordingQuery(RecordingQuery copy) { assign(copy); }
	public void setRecordingTypes(ArrayList<RecordingType> types)
	{
		recordingTypes = types;
	}

	/**
	 * Requires a list already set by the other overload, since it replaces that list's contents in
	 * place.
	 */
	public void setRecordingTypes(RecordingType type)
	{
		recordingTypes.clear();
		recordingTypes.add(type);
	}

	public ArrayList<RecordingType> recordingTypesRef()
	{
		return recordingTypes;
	}

	public void 			flagRangeQuery()	{ range = true; }
	boolean 				rangeQuery() 		{ return range; }

	@Override
	@SuppressWarnings("unchecked")		// clone is always object
	protected String generateJoin() {
		StringBuilder builder = new StringBuilder();
		// Copying the map keeps the removal below from altering the builder's own joins.
		HashMap<String, String> join = (HashMap<String, String>) this.join.clone();
		if (join.size() != 0) {
			// With the map {TRecording: a, X: b}, a range query yields "JOIN TRecording ON a LEFT
			// JOIN X ON b".
			if (rangeQuery()) {
				String val = join.get("TRecording");
				if (val == null) {
					throw new AssertionError();
				}
				builder.append("JOIN TRecording ON " + val + " ");
				join.remove("TRecording");
			}
			for (Map.Entry<String, String> entry : join.entrySet()) {
				builder.append("LEFT JOIN " + entry.getKey() + " ON " + entry.getValue() + " ");
			}
		}
		return builder.toString();
	}
	
	@Override
	public void clear()  { 
		super.clear(); 
		if (recordingTypes != null) {
			recordingTypes.clear();
		}
		range = false;
	}

	private void assign(RecordingQuery copy) {
		super.assign(copy);
		recordingTypes = copy.recordingTypes;
		range = copy.range;
	}

	private ArrayList<RecordingType> recordingTypes;

	private boolean range;
}
