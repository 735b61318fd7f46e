package com.telnonex.core.values;

public class Holder<T> {
    /**
     * get() returns null before set(). Use initialized() to tell an unset value from a null one.
     */
    boolean initialized;      // a flag that indicate whether the value is valid
    T value;                  // the wrapped value
    
    public T get() { return value; }
    public boolean initialized() { return initialized; }
    public void set(T v) { value = v; initialized = true; }
}
