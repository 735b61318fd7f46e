// Stands for Fabric/Crashlytics (crash reports; not served by any registry): a plain stand-in that lets the
// code run. No report is sent anywhere.
package io.fabric.sdk.android;

public abstract class Kit {
}
