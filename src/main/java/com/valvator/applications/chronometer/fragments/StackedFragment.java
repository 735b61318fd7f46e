package com.valvator.applications.chronometer.fragments;

/**
 * Marks a screen pushed on the bottom bar's container that the home tab pops one at a time.
 */
public interface StackedFragment {
}
