package com.valvator.applications.chronometer;

/**
 * Screen named by a menu row that the menu never adds; it has no content of its own.
 */
public class DevToolsScreen extends BaseScreen {
}
