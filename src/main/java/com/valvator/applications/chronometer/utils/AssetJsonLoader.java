/*
 * Reads a whole asset as UTF-8 text, logging and returning null on any I/O error.
 */
package com.valvator.applications.chronometer.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads a JSON file bundled in the app's assets.
 */
public class AssetJsonLoader {

    /**
     * Returns the text of assets/NAME.json, or null when it cannot be read.
     */
    public static String loadJSONFileFromAsset(Context context, String name) {
        try {
            InputStream is = context.getAssets().open(name + ".json");
            // The buffer is sized from available(), and a read may return fewer bytes than asked,
            // so the loop keeps reading until the buffer is full or the stream ends.
            byte[] buffer = new byte[is.available()];
            int read = 0;
            while (read < buffer.length) {
                int n = is.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            is.close();
            // Only the bytes actually read are decoded.
            return new String(buffer, 0, read, Charset.forName("UTF-8"));
        } catch (IOException e) {
            Log.e("AssetJsonLoader", "cannot read asset " + name, e);
            return null;
        }
    }
}
