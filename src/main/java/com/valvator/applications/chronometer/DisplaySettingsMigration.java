/*
 * Realm migration that upgrades the DisplaySettings schema in ordered steps keyed on the stored
 * version, with newVersion only logged. A version-0 database gets the class created and its
 * counter bumped, so the version-1 step also runs in the same call. That step replaces the plain
 * "ids" field with a primary-key field "ids_primary" holding the same values.
 */
package com.valvator.applications.chronometer;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class DisplaySettingsMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        Log.d("DisplaySettings", "old Version: " + oldVersion + " new Version: " + newVersion);

        if (oldVersion == 0) {
            schema.create("DisplaySettings").addField("position", Integer.class, FieldAttribute.REQUIRED)
                    .addField("ids", Integer.class, FieldAttribute.REQUIRED)
                    .addField("title", Integer.class, FieldAttribute.REQUIRED)
                    .addField("enable", Boolean.class, FieldAttribute.REQUIRED);
            // Advancing the local counter lets a fresh version-0 database fall through into the
            // version-1 step below.
            oldVersion++;
        }

        if (oldVersion == 1) {
            RealmObjectSchema displaySettings = schema.get("DisplaySettings");

            // The new field must exist before the transform so each existing row has a slot for
            // its copied value.
            displaySettings.addField("ids_primary", Integer.class, FieldAttribute.REQUIRED);

            // Copy each row's "ids" value into the new "ids_primary" field.
            displaySettings.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(final DynamicRealmObject object) {
                    Integer ids = object.getInt("ids");
                    Log.d("SyncDisplaySettings", "ids: " + ids);
                    Integer ids_primary = ids;

                    object.setInt("ids_primary", ids_primary.intValue());
                }
            });

            // Removal must follow the transform, which still reads "ids". The primary key is set
            // last, once every row holds its value, and Realm requires those values to be unique
            // across rows.
            displaySettings.removeField("ids");
            displaySettings.addPrimaryKey("ids_primary");
        }
    }
}
