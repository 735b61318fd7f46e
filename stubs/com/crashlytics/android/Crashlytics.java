// Stands for Fabric/Crashlytics (crash reports; not served by any registry): a plain stand-in that lets the
// code run. No report is sent anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * An empty kit here, so nothing is recorded or sent, whereas the Crashlytics kit records crashes
 * and reports them.
 */
public class Crashlytics extends Kit {
}
