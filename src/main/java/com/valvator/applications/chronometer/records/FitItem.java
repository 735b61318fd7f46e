/*
 * Holds a toggle row's title and on state; setEnabled just writes the public selected field, which
 * callers can also set directly.
 */
package com.valvator.applications.chronometer.records;

/**
 * One Google Fit toggle row: its title and whether it is switched on.
 */
public class FitItem {
    public String title;
    public boolean selected;

    public FitItem(String title, boolean selected) {
        this.title = title;
        this.selected = selected;
    }

    public void setEnabled(boolean selected) {
        this.selected = selected;
    }
}
