// Stands for the Facebook Android SDK 3.x (not served by any registry): a plain stand-in that lets the code run.
// No session ever opens here (sign-in services are not rebuilt), so nothing is posted.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

public class SharedPreferencesTokenCachingStrategy {
    public SharedPreferencesTokenCachingStrategy(Context context) { }

    public Bundle load() { return null; }

    public void save(Bundle bundle) { }

    public void clear() { }
}
