/*
 * Reads and writes generator rows in the TGenerator table through an ActivityDatabase. The
 * nine-argument getGenerators turns its filters into WHERE conditions and an ORDER BY/LIMIT
 * suffix, passes them with Generator's columns and join map to a JoinedQueryBuilder, and wraps the
 * raw cursor in a GeneratorCursor. The shorter overloads and lookup helpers fill in defaults, read
 * the rows they need and then close the cursor. upsertGenerator and deleteGenerator change rows
 * inside database transactions and then report the generator to DataExporter, whether or not the
 * change succeeded.
 */
package com.telnonex.data;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class GeneratorStore {
  public GeneratorStore(ActivityDatabase db) {
    this.db = db;
  }
  
  /**
   * Forwards to Generator's static setup; this class keeps no static state of its own.
   */
  public static void static_initializer() {
    Generator.static_initializer();
  }
  
  /**
   * Each filter contributes at most one condition: id 0, a null or empty serial, empty type lists,
   * a null filter and null extras add nothing. Values are written into the SQL text, so rawQuery
   * gets no bind arguments. A null gen_sort_order passes the UNDEFINED check and then makes the
   * switch throw NullPointerException.
   */
  GeneratorCursor getGenerators(ArrayList<GeneratorType> generator_types, 
                                        ArrayList<ConnectionType> connection_types, 
                                        long id, String serial_number, 
                                        ValidityFilter validity_filter, 
                                        GeneratorSortOrder gen_sort_order, 
                                        boolean reverse_chronological, 
                                        int limit,
                                        ArrayList<String> extra_conditions) {
    // Null lists become empty so the size checks below can treat "no filter" uniformly.
    if (generator_types == null)
      generator_types = new ArrayList<GeneratorType>();
    
    if (connection_types == null)
      connection_types = new ArrayList<ConnectionType>();
    
    ArrayList<String> where = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    
    if (id != 0) {
      sb.append("TGenerator._id=");
      sb.append(id);
      where.add(sb.toString());
      sb.setLength(0);
    }
    
    if (serial_number != null && serial_number.length() != 0) {
      sb.append("TGenerator.szIdentifier='");
      // quotes are doubled so the serial stays a SQL string literal
      sb.append(serial_number.replace("'", "''"));
      sb.append('\'');
      where.add(sb.toString());
      sb.setLength(0);
    }
    
    if (generator_types.size() != 0) {
      if (generator_types.size() == 1) {
        sb.append("TGenerator.eType=");
        sb.append(generator_types.get(0).value());
      }
      else {
        sb.append("TGenerator.eType IN (");
        for (GeneratorType gt : generator_types) {
          sb.append(gt.value());
          sb.append(',');
        }
        // Turns the trailing comma into the closing parenthesis, e.g. MXAE and BLE give
        // "TGenerator.eType IN (2,4," and then "TGenerator.eType IN (2,4)".
        sb.setCharAt(sb.length() - 1 , ')');
      }
      
      where.add(sb.toString());
      sb.setLength(0);
    }
    
    if (connection_types.size() != 0) {
      if (connection_types.size() == 1) {
        sb.append("TGenerator.eChannelType=");
        sb.append(connection_types.get(0).value());
      }
      else {
        sb.append("TGenerator.eChannelType IN (");
        for (ConnectionType ct : connection_types) {
          sb.append(ct.value());
          sb.append(',');
        }
        sb.setCharAt(sb.length() - 1 , ')');
      }
      
      where.add(sb.toString());
      sb.setLength(0);
    }
    
    // Only NOT_INVALID adds a condition; ALL or null leaves rows flagged invalid in the result.
    if (validity_filter == ValidityFilter.NOT_INVALID)
      where.add("TGenerator.bInvalid=0");
    
    if (extra_conditions != null)
      where.addAll(extra_conditions);
    
    // Despite the parameter name, the chosen direction is applied to every sort key, including
    // names and identifiers.
    String direction = reverse_chronological ? "DESC" : "ASC";
    if (gen_sort_order != GeneratorSortOrder.UNDEFINED) {
      sb.append("ORDER BY ");
      switch (gen_sort_order) {
      
        case NAME: 
          sb.append("TGenerator.szGeneratorName ");
          sb.append(direction);
          // Nonzero priorities sort as priority+20000, and zero or NULL sorts as 40001. Priority 3
          // becomes 20003 and precedes an unprioritized row in ascending order.
          sb.append(",case when TGenerator.nUserPriority then TGenerator.nUserPriority+20000 else 20001+20000 end ");
          sb.append(direction);
          sb.append(",TGenerator._id ");
          sb.append(direction);
          break;
        case IDENTIFIER: 
          sb.append("TGenerator.szIdentifier ");
          sb.append(direction);
          break;
        case PRIORITY:
          sb.append("case when TGenerator.nUserPriority then TGenerator.nUserPriority+20000 else 20001+20000 end ");
          sb.append(direction);
          sb.append(",TGenerator.szGeneratorName ");
          sb.append(direction);
          sb.append(",TGenerator.szIdentifier ");
          sb.append(direction);
          break;
        case CREATE_TIME:
          sb.append("TGenerator.tCreateTime ");
          sb.append(direction);
          sb.append(",TGenerator._id ");
          sb.append(direction);
          break;
        case SYNC_TIME:
          sb.append("TGenerator.tLastSyncTime ");
          sb.append(direction);
          break;
        // Every constant except UNDEFINED has a case above, so this is reached only by a constant
        // that has no case.
        default:
          throw new IllegalArgumentException();
      }
      // The trailing space keeps ORDER BY and a following LIMIT clause apart in the suffix.
      sb.append(' ');
    }
    
    // A limit of 0 means unlimited; for example, sort CREATE_TIME, reversed, limit 1 gives "ORDER
    // BY TGenerator.tCreateTime DESC,TGenerator._id DESC LIMIT 1".
    if (limit != 0) {
      sb.append("LIMIT ");
      sb.append(limit);
    }
    
    JoinedQueryBuilder qb = new JoinedQueryBuilder();
    qb.setColumns(Generator.db_columns_());
    qb.setTables("TGenerator");
    qb.setJoinMap(Generator.db_join_map_());
    qb.setWhere(where);
    qb.setSuffixStr(sb.toString());
    
    Cursor c = db.rawQuery(qb.sql(), null);
    return new GeneratorCursor(c);
  }
  
  public GeneratorCursor getGenerators(ArrayList<GeneratorType> types,
                                        ArrayList<ConnectionType> connections,
                                        long id,
                                        String serial,
                                        ValidityFilter validity_filter,
                                        GeneratorSortOrder order, 
                                        boolean rev_chron,
                                        int limit) {
    return getGenerators(types, connections, id, serial, validity_filter, order, rev_chron, limit, null);
  }
  
  public GeneratorCursor getGenerators(ArrayList<GeneratorType> types,
                                        ArrayList<ConnectionType> connections,
                                        long id,
                                        String serial,
                                        ValidityFilter validity_filter,
                                        GeneratorSortOrder order, 
                                        boolean rev_chron) {
    return getGenerators(types, connections, id, serial, validity_filter, order, rev_chron, 0, null);
  }
  
  public GeneratorCursor getGenerators(ArrayList<GeneratorType> types,
                                        ArrayList<ConnectionType> connections,
                                        long id,
                                        String serial,
                                        ValidityFilter validity_filter,
                                        GeneratorSortOrder order) {
    return getGenerators(types, connections, id, serial, validity_filter, order, false, 0, null);
  }
  
  GeneratorCursor getGenerators(ArrayList<GeneratorType> types,
                                        ArrayList<ConnectionType> connections,
                                        long id,
                                        String serial,
                                        ValidityFilter validity_filter) {
    // NONE is UNDEFINED, so no ORDER BY is added and the row order is up to the database.
    return getGenerators(types, connections, id, serial, validity_filter, GeneratorSortOrder.NONE, false, 0, null);
  }
  
  GeneratorCursor getGenerators(ArrayList<GeneratorType> types,
                                        ArrayList<ConnectionType> connections,
                                        long id,
                                        String serial) {
    // Defaults to NOT_INVALID, so every shorter overload built on this one skips invalid rows.
    return getGenerators(types, connections, id, serial, ValidityFilter.NOT_INVALID, GeneratorSortOrder.NONE, false, 0, null);
  }
  
  public GeneratorCursor getGenerators(ArrayList<GeneratorType> types,
                                        ArrayList<ConnectionType> connections) {
    return getGenerators(types, connections, 0, null);
  }
    
  public GeneratorCursor getGenerators(ArrayList<GeneratorType> types) {
    return getGenerators(types, null, 0, null);
  }
  
  /**
   * Uses ALL so rows flagged invalid are still found by id; returns null when no row matches, and
   * the cursor is closed after the row is read.
   */
  public Generator getGeneratorById(long id) {
    GeneratorCursor gc = getGenerators(null, null, id, null, ValidityFilter.ALL);
    Generator ret = gc.first();
    gc.close();
    return ret;
  }
  
  /**
   * Skips invalid rows and applies no ordering, so if several valid rows share the serial, which
   * one is returned is up to the database.
   */
  public Generator getGeneratorByIdentifier(String serial) {
    GeneratorCursor gc = getGenerators(null, null, 0, serial); 
    Generator ret = gc.first();
    gc.close();
    return ret;
  }
  
  /**
   * Walks every valid row with this serial and returns the first whose platform id matches; the
   * finally block closes the cursor on the early return too.
   */
  public Generator getGeneratorByIdentifierHwPlatformId(String serial, int nHwPlatformId) {
    GeneratorCursor gc = getGenerators(null, null, 0, serial);
    try {
    	for (boolean more = gc.moveToFirst(); more; more = gc.moveToNext()) {
    		Generator gen = gc.generator();
    		if (nHwPlatformId == gen.hwPlatformId()) return gen;
    	}
    } finally {
    	gc.close();
    }
    return null;
  }
  
  /**
   * The storage condition names nStorageUUID without a table prefix and, with ALL, still matches
   * rows flagged invalid.
   */
  public Generator getGeneratorByIdentifierIncludeInvalid(String serial, int storageUuid) {
    ArrayList<String> extra_conditions = new ArrayList<String>();
    extra_conditions.add("nStorageUUID=" + storageUuid);
    GeneratorCursor gc = getGenerators(null, null, 0, serial, ValidityFilter.ALL, GeneratorSortOrder.NONE, false, 0, extra_conditions); 
    Generator ret = gc.first();
    gc.close();
    return ret;
  }
  
  /**
   * Platform id is always required, and brand and model only when not -1. Sorting by creation time
   * descending makes the newest matching row win. fsuuid is not used in the query.
   */
  public Generator getGeneratorByIdentity(GeneratorIdentity identity) {
    ArrayList<String> extra_conditions = new ArrayList<String>();
    extra_conditions.add("TGenerator.nPlatformId=" + identity.hwPlatformId);
    if (identity.brandId != -1)
      extra_conditions.add("TGenerator.nProdConfig=" + identity.brandId);
    if (identity.modelId != -1)
      extra_conditions.add("TGenerator.nProdOtherInfo=" + identity.modelId);
    
    GeneratorCursor gc = getGenerators(null, null, 0, identity.serial, ValidityFilter.ALL, GeneratorSortOrder.CREATE_TIME, true, 0, extra_conditions);
    
    Generator ret = null;
    if (gc == null) {
      return null;
    }
    else {
      ret = gc.first();
      gc.close();
    }
    
    return ret;
  }
  
  /**
   * Returns the first valid generator of the type in database order, or null if there is none.
   */
  public Generator getFirstOfType(GeneratorType gt) {
    ArrayList<GeneratorType> at = new ArrayList<GeneratorType>();
	at.add(gt);
  	GeneratorCursor gc = getGenerators(at);
	return gc.first();
  }
  
  /**
   * Counts only valid rows, and an empty list counts every type; a null list throws
   * NullPointerException.
   */
  public int generatorCount(ArrayList<GeneratorType> types) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT count(_id) FROM TGenerator WHERE bInvalid=0");
    if (types.size() != 0) {
      sb.append(" AND eType IN (");
      for (GeneratorType gt : types) {
        sb.append(gt.value());
        sb.append(',');
      }
      sb.setCharAt(sb.length() - 1, ')');
    }
    
    return db.intForQuery(sb.toString());
  }
  
  /**
   * Returns the row id, or 0 on any failure. An existing row, found by gen.dbid(), is updated
   * after its location is upserted. Otherwise the location and user-data blob are stored first and
   * a new row is inserted with user id 1. The transaction is marked successful only when the
   * needed steps succeed.
   */
  public long upsertGenerator(final Generator gen) {
    if (gen == null)
      return 0;
    
    long id = 0;
    long loc_id;
    boolean upserted;
    
    // The transaction opens before validation, so the rejection path below must end it itself.
    db.beginTransaction();
    
    if (gen.type() == GeneratorType.BLE && (gen.bleMacAddress() == null || gen.bleMacAddress().length() == 0)) {
      Log.w(LOG_TAG, "Upserting a generator with no mac address -- from cross-platform import?");
    }
    
    // Rejects invalid generators, an empty serial or a negative lastRecordId; ending without
    // marking success leaves nothing written.
    if (!gen.ok() || gen.serial().length() == 0 || gen.lastRecordId() < 0) {
      db.endTransaction();
      return 0;
    }
    
    // verify that it exists in the db by searching by the id ... 
    long gen_id = db.intForQuery(gen.getTableName(), "_id", "_id=?", new String[] {String.valueOf(gen.dbid())});
    
    // A nonzero id from the lookup means the row exists and is updated in place; otherwise a new
    // row is inserted.
    if (gen_id != 0) {
      Log.w(LOG_TAG, "Upserting, have an id: " + gen_id);
      loc_id = StoreUtil.upsertLocation(db, gen.location());
      upserted = loc_id != 0;
      Log.w(LOG_TAG, "Upserting, upserted the location? " + upserted);
      if (upserted)
        gen.setLocationId(loc_id);
      // The && skips the update entirely when the location upsert failed.
      upserted = upserted && (db.update(gen.getTableName(), gen.getContentValues(), gen.getWhereString(), gen.getWhereArgs()) != 0);
      Log.w(LOG_TAG, "Upserting, updated the generator? " + upserted);
      id = gen_id;
      // The blob upsert's result does not affect success on the update path.
      if (upserted)
        StoreUtil.upsertBlob(db, gen.blobId, gen.userData());
      
      if (upserted)
        db.setTransactionSuccessful();
      else
        id = 0;
    }
    else {
      loc_id = StoreUtil.upsertLocation(db, gen.location());
      
      Log.d("BKC DEBUG", "upsertGenerator -> insert: _locId = " + loc_id);
      
      if (loc_id != 0) {
        long blob_id = StoreUtil.upsertBlob(db, 0, gen.userData());
        
        Log.d("BKC DEBUG", "upsertGenerator -> insert: _blobId = " + blob_id);
        
        // A zero blob id is accepted only when there is no user data to store.
        if (blob_id != 0 || gen.userData() == null || gen.userData().length == 0) {
          id = db.insert(gen.getTableName(), null, gen.getContentValues(1, loc_id, blob_id));
          
          Log.d("BKC DEBUG", "upsertGenerator -> insert: ret = " + id);
          
          // The generator's ids are set only after the insert succeeded, so the object matches the
          // stored row.
          if (id != 0) {
            gen.setId(id);
            gen.setUserId(1);
            gen.setLocationId(loc_id);
            gen.setBlobId(blob_id);
            db.setTransactionSuccessful();
          }
        }
      }
    }
    
    // Ending the transaction commits only if it was marked successful above; DataExporter is
    // notified either way.
    db.endTransaction();
    DataExporter.noteModifiedGenerator(gen);
    return id;
  }
  
  /**
   * Deletes the blob, then upserts a copy marked as deleted. The nested upsertGenerator opens and
   * ends its own transaction inside this one. The caller's generator is cleared only when the
   * upsert returns a nonzero id, and that cleared object is what DataExporter receives.
   */
  public boolean deleteGenerator(Generator gen) {
    Generator del = new Generator(gen);
    db.beginTransaction();
    if (gen.blobId != 0)
      StoreUtil.deleteBlob(db, gen.blobId);
    
    del.setAsDeleted();
    boolean ok = upsertGenerator(del) != 0;
    if (ok) {
      gen.clear();
      db.setTransactionSuccessful();
    }
    db.endTransaction();
    DataExporter.noteModifiedGenerator(gen);
    return ok;
  }
  
  public int nextAutoNameNumber() {
    return StoreUtil.nextAutoNameNumber(db, "TGenerator", "nAutoName");
  }
  
  /**
   * One more than the highest priority among valid rows whose flags lack bit value 2, e.g. a
   * maximum of 5 yields 6.
   */
  public int nextLowestPriority() {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT max(nUserPriority) FROM TGenerator WHERE bInvalid=0 AND (nFlags & 2) = 0");
    return db.intForQuery(sb.toString()) + 1;
  }
  
  /**
   * Id 0 returns UNDEFINED without a query, and an eType code with no matching constant returns
   * null.
   */
  public GeneratorType genTypeOfId(long genId) {
    GeneratorType ret = GeneratorType.UNDEFINED;
    if (genId != 0)
      ret = GeneratorType.fromValue(db.intForQuery("TGenerator", "eType", "_id=?", new String[] { String.valueOf(genId) }));
    return ret;
  }
  
  public int[] getGeneratorUpdateTimes(int fromTime, int toTime) {
	  return getGeneratorUpdateTimes(fromTime, toTime, 0);
  }
  
  /**
   * Id 0 means all generators. BETWEEN includes both ends, so 100 to 200 returns update times 100
   * and 200 too, in ascending order.
   */
  public int[] getGeneratorUpdateTimes(int fromTime, int toTime, long generatorId) {
	    Cursor c;
	    final String [] cols = {"tUpdateTime"};
	    
	    String whereStr;
	    String[] whereArgs;

	    if (generatorId != 0) {
	    	whereStr = "_generatorId=? AND " + "tUpdateTime BETWEEN ? AND ?";
	    	whereArgs = new String[] {String.valueOf(generatorId), String.valueOf(fromTime), String.valueOf(toTime)};
	    } else {
	    	whereArgs = new String[] {String.valueOf(fromTime), String.valueOf(toTime)};
	    	whereStr = "tUpdateTime BETWEEN ? AND ?";
	    }
	    c = db.query("TGeneratorVersion", cols, whereStr, whereArgs, null, null, "tUpdateTime ASC");
	    if (c == null) {
	    	Log.d("BKC DEBUG", "WTF: Got null cursor");
	    	return null;
	    }
	    int numRows, row;
	    numRows  = c.getCount();
	    int []times = new int[numRows];
	    // The cursor starts before the first row, so each moveToNext lands on the row being
	    // copied.
	    for (row = 0; row < numRows; row++) {
	    	c.moveToNext();
	    	times[row] = c.getInt(0);
	    }
	    c.close();
	    return times;
	  }
  
  private static final String LOG_TAG = "GenStore";
  /**
   * Shared by every query and transaction in this store.
   */
  private final ActivityDatabase db;
}
