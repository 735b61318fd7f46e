package com.telnonex.core.values;

/**
 * A simple class that holds pairs of objects.
 */
public class Pair2<K,V> {
    public K first;
    public V second;
    
    /**
     * Leaves both fields null. They are public and may be changed at any time.
     */
    public Pair2() {}
    public Pair2(K k,V v) { first = k; second = v; }
    
    public static <K,V>Pair2<K,V> create(K a,V b) { return new Pair2<K, V>(a, b); }
}
