package com.telnonex.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A SleepRecording of type NAP.  It uses the columns and joins of SleepRecording and keeps no
 * aggregates of its own.
 *
 * @see Recording
 */
public class NapRecording extends SleepRecording {

    // Constructors
    public NapRecording() {
	    super();
	    super.setType(RecordingType.NAP);
    }
    public NapRecording(NapRecording copy) {
	    super();
	    // The type is not set to NAP here. It is whatever assign takes from the copy.
	    this.assign(copy);
    }
    public NapRecording(Cursor cursor) {
	    super(cursor);
	    super.setType(RecordingType.NAP);
    }

    static ArrayList<String> db_columns()       { return s_cols; }
    static HashMap<String, String> db_join_map()        { return s_join; }
    static ArrayList<String> db_aggregates()      { return s_aggregates; }
    @SuppressWarnings("unchecked")
    static void static_initializer() {
	    // This must run after SleepRecording's lists exist. Until it runs, the accessors above
	    // return null. The lists are cloned, so changes to them leave SleepRecording's lists
	    // alone.
	    s_cols = (ArrayList<String>) SleepRecording.db_columns().clone();
	    s_join = (HashMap<String, String>) SleepRecording.db_join_map().clone();
	    s_aggregates = new ArrayList<String>();			// no aggregates are kept.
    }
    @SuppressWarnings("unused")
    static void collect_totals(Cursor cursor, AggregateTotals totals, RecordingQuery query) {}
    @SuppressWarnings("unused")
    static void db_where_for_flags(ArrayList<String> list, RecordingFlags flags) {}

    // Member Data:
    private static ArrayList<String> s_cols;
    private static HashMap<String, String> s_join;
    private static ArrayList<String> s_aggregates;
}
