/*
 * Enum holding the two constants VERTICAL and HORIZONTAL.
 */
package com.valvator.applications.chronometer.fragments.common;

public enum Orientation {

	VERTICAL, HORIZONTAL;
}
