/*
 * Declares getters for a row of step settings, with REQUEST_SIZE 9.
 */
package com.telnonex.common;

public interface StepParams
{
    int REQUEST_SIZE = 9;

    byte getRowNumber();
    int getDistancePerStep();
    int getMinCadence();
    int getCaloriesPerStep();
}
