/*
 * Holds the label and display flags of one row in the sensor settings menu. SensorMenuAdapter
 * reads the header flag to pick a row layout, and reads the other flags to show or hide the
 * details text, edit field, switch and arrow.
 */
package com.valvator.applications.chronometer.newMenu;

public class MenuItem {

    private String contents;
    private boolean isHeader;
    private boolean hasText;
    private boolean hasSpinner;
    private boolean hasEditText;
    private boolean hasSwipeButton;
    private boolean hasArrow;

    /**
     * Every flag is fixed here and has no setter. To change a row, build a new MenuItem and pass
     * the list to SensorMenuAdapter.updateData.
     */
    public MenuItem(String contents,boolean isHeader, boolean hasText, boolean hasSpinner, boolean hasEditText, boolean hasSwipeButton, boolean hasArrow){
        this.contents = contents;
        this.isHeader = isHeader;
        this.hasText = hasText;
        this.hasSpinner = hasSpinner;
        this.hasEditText = hasEditText;
        this.hasSwipeButton = hasSwipeButton;
        this.hasArrow = hasArrow;
    }

    public String getContents() {
        return contents;
    }

    public boolean getIfItIsHeader(){
        return isHeader;
    }

    public boolean isHasText() {
        return hasText;
    }

    public boolean isHasSwipeButton() {
        return hasSwipeButton;
    }

    public boolean isHasArrow() {
        return hasArrow;
    }

    public boolean isHasEditText() {
        return hasEditText;
    }
}
