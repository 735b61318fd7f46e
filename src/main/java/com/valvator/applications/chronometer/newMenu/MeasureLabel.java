/*
 * A plain holder for one scale row's label text and row type, both set after construction; number
 * stays null and type stays 0 until their setters run.
 */
package com.valvator.applications.chronometer.newMenu;

/**
 * One row of a MeasurementScaleAdapter scale: its number and its row type (1 = padding row,
 * 2 = scale row).
 */
public class MeasureLabel {

    private String number;
    private int type;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
