// Stands for Realm Java (io.realm, not served by any registry): a plain stand-in that lets the code run; only
// dead-flavour (alpinerX) code calls it. Nothing is persisted: queries find nothing.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class DynamicRealmObject {
    private final Map<String, Integer> ints = new HashMap<>();

    /**
     * An unknown field gives 0 here; Realm throws IllegalArgumentException.
     */
    public int getInt(String fieldName) { return ints.containsKey(fieldName) ? ints.get(fieldName) : 0; }

    public void setInt(String fieldName, int value) { ints.put(fieldName, value); }
}
