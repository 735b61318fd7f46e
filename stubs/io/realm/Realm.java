// Stands for Realm Java (io.realm, not served by any registry): a plain stand-in that lets the code run; only
// dead-flavour (alpinerX) code calls it. Nothing is persisted: queries find nothing.
package io.realm;

import android.content.Context;

public class Realm extends DynamicRealm {
    private static RealmConfiguration defaultConfiguration;

    public static void init(Context context) { }

    public static void setDefaultConfiguration(RealmConfiguration configuration) { defaultConfiguration = configuration; }

    public static Realm getInstance(RealmConfiguration configuration) { return new Realm(); }

    /**
     * A null default still works here; Realm throws IllegalStateException when no default
     * configuration is set.
     */
    public static Realm getDefaultInstance() { return getInstance(defaultConfiguration); }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) { return new RealmQuery<>(); }

    public void beginTransaction() { }

    public void commitTransaction() { }

    public void close() { }
}
