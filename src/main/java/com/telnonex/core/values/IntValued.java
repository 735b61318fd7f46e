package com.telnonex.core.values;

/**
 * An interface for enumerations that carry an integer value, so that a constant can be
 * looked up by that value (see {@link ValueFinder}).
 *
 */
public interface IntValued {
    /**
     * Values should be unique, because ValueFinder returns only the first match.
     */
    int value();
}
