/*
 * Declares a single boolean query, blockBack, for implementers to answer.
 */
package com.valvator.applications.chronometer;

public interface BackBlockable 
{
	boolean blockBack();
}
