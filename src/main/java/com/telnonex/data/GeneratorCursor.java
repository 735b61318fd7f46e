/*
 * Wraps a database cursor so its rows can be read as Generator objects. generator() builds one
 * from the current row, first() moves to row one and reads it, and vector() collects every row
 * before restoring the caller's position.
 */
package com.telnonex.data;

import android.database.Cursor;

import java.util.ArrayList;

public class GeneratorCursor extends CursorWrapper {
  public GeneratorCursor(Cursor c) {
    super(c);
  }
  
  public Generator generator() {
    if (!positionValid())
      return null;
    return new Generator(this);
  }
  
  public Generator first() {
    boolean more = moveToFirst();
    if (more)
      return generator();
    else
      return null;
  }
  
  public ArrayList<Generator> vector() {
    ArrayList<Generator> objs = new ArrayList<Generator>(getCount());
    int pos = getPosition();
    
    for (boolean more = moveToFirst(); more; more = moveToNext()) {
      objs.add(generator());
    }
    moveToPosition(pos);
    return objs;
  }
}
