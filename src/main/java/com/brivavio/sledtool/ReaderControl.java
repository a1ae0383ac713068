/*
 * Every member is static, so all screens and UhfService share one set of flags for the whole
 * process. The booleans are volatile, so a flag set on the main thread is seen by the driver's
 * callback thread. selectedTabId is not volatile. Nothing here combines the flags: readers such as
 * UhfService test several of them together.
 */
package com.brivavio.sledtool;

/**
 * Shared reader state flags that the screens set and UhfService reads, plus the tab last chosen.
 * They start as with no screen shown: paused, enabled, scanEnabled and reading true; active and
 * connected false.
 */
public class ReaderControl {
    // an in-app screen (inventory, factory test) consumes tags itself
    private static volatile boolean active = false;
    // the in-app screen that shows reader data is not in front
    private static volatile boolean paused = true;
    // false while the device tab is shown
    private static volatile boolean enabled = true;
    // false while the barcode config tab is shown
    private static volatile boolean scanEnabled = true;
    // false in offline mode
    private static volatile boolean reading = true;
    /**
     * Set by UhfService from the driver's connection status. ActionReceiver ignores start and stop
     * requests while it is false.
     */
    private static volatile boolean connected = false;
    private static int selectedTabId = 0;

    /**
     * While active is true, UhfService stops sending tags to other apps and ActionReceiver ignores
     * start and stop requests.
     */
    public static void setActive(boolean value) {
        active = value;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setScanEnabled(boolean value) {
        scanEnabled = value;
    }

    public static boolean isScanEnabled() {
        return scanEnabled;
    }

    public static void setReading(boolean value) {
        reading = value;
    }

    public static boolean isReading() {
        return reading;
    }

    public static void setConnected(boolean value) {
        connected = value;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setSelectedTabId(int id) {
        selectedTabId = id;
    }

    /**
     * The tab last chosen, or 0 before any choice.
     */
    public static int getSelectedTabId() {
        return selectedTabId;
    }
}
