/*
 * Declares three ordered states, APP_OLD, BSL and APP_NEW, with no behavior.
 */
package com.telnonex.dfu.image;

public enum AppearanceState {
	APP_OLD,
	BSL,
	APP_NEW
}
