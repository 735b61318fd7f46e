// Stands for Realm Java (io.realm, not served by any registry): a plain stand-in that lets the code run; only
// dead-flavour (alpinerX) code calls it. Nothing is persisted: queries find nothing.
package io.realm;

public class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) { return this; }

    public RealmObjectSchema removeField(String fieldName) { return this; }

    public RealmObjectSchema addPrimaryKey(String fieldName) { return this; }

    /**
     * Never calls the function; Realm's transform runs it on every object.
     */
    public RealmObjectSchema transform(Function function) { return this; }
}
