/*
 * Holds one row's title value, on state, id, list position and two display flags. Only enabled can
 * change after construction, through setEnabled, so a row toggle can update the entry in place;
 * the other values stay as built.
 */
package com.valvator.applications.chronometer.list;

/**
 * One row of the watch-screen list: its title string, whether the screen is on, the id sent to
 * the watch, its place in the list, and how the row shows its icon and switch.
 */
public class ListEntry {
    private final int title;
    private boolean enabled;
    private final int id;
    private final int position;
    private final boolean showIcon;
    private final boolean enableSwitch;

    public ListEntry(int title, boolean enabled, int id, int position, boolean showIcon, boolean enableSwitch) {
        this.title = title;
        this.enabled = enabled;
        this.id = id;
        this.position = position;
        this.showIcon = showIcon;
        this.enableSwitch = enableSwitch;
    }

    public int getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changes only this entry; nothing here passes the new state on.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public boolean isEnableSwitch() {
        return enableSwitch;
    }
}
