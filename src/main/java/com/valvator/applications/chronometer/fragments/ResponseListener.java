/*
 * A single-method callback that hands one int value to its implementer.
 */
package com.valvator.applications.chronometer.fragments;

public interface ResponseListener {
    public void respond(int val);
}
