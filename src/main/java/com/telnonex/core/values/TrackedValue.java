/*
 * A Holder that starts out initialized and marks itself updated after any later set call.
 */
package com.telnonex.core.values;

public class TrackedValue<T> extends Holder<T> {
    private boolean updated; 
    
    public TrackedValue(T v) { value = v; initialized = true; }
    
    public boolean updated() { return updated; }
    @Override 
    public void set(T v) { super.set(v); updated = true; }
}
