/*
 * Enum holding the three constants COMPLETED, ACTIVE and INACTIVE.
 */
package com.valvator.applications.chronometer.fragments.common;

public enum SessionState2 {

	COMPLETED, ACTIVE, INACTIVE;
}
