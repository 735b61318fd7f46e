/*
 * Reuses the support library's FileProvider unchanged under an app-local class name.
 */
package com.valvator.applications.chronometer;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
