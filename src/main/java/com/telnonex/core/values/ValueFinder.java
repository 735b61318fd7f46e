package com.telnonex.core.values;

public class ValueFinder {

  /** Returns the element whose {@link IntValued#value()} equals the given value, or null. */
  static public <T> T findValue(T[] values, int value) {
    // Linear scan that returns the first match. An element that is not IntValued throws
    // ClassCastException.
    for (T v : values)
      if (((IntValued)v).value() == value) return v;
    return null;
  }
}
