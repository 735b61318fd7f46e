// Stands for Realm Java (io.realm, not served by any registry): a plain stand-in that lets the code run; only
// dead-flavour (alpinerX) code calls it. Nothing is persisted: queries find nothing.
package io.realm;

public class RealmConfiguration {
    public static class Builder {
        /**
         * Settings are dropped here; Realm's builder keeps each one.
         */
        public Builder name(String filename) { return this; }

        public Builder schemaVersion(long version) { return this; }

        public Builder migration(RealmMigration migration) { return this; }

        public RealmConfiguration build() { return new RealmConfiguration(); }
    }
}
