// Stands for Realm Java (io.realm, not served by any registry): a plain stand-in that lets the code run; only
// dead-flavour (alpinerX) code calls it. Nothing is persisted: queries find nothing.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() { return schema; }
}
