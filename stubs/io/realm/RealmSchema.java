// Stands for Realm Java (io.realm, not served by any registry): a plain stand-in that lets the code run; only
// dead-flavour (alpinerX) code calls it. Nothing is persisted: queries find nothing.
package io.realm;

public class RealmSchema {
    /**
     * Unknown names get a schema here, not Realm's null.
     */
    public RealmObjectSchema get(String className) { return new RealmObjectSchema(); }

    public RealmObjectSchema create(String className) { return new RealmObjectSchema(); }
}
