/*
 * Declares only the contract. Values are passed as Object, so each implementation decides which
 * types a key accepts.
 */
package com.brivavio.sledtool.common;

/**
 * The app's stored settings: set one by key, reload them, or go back to the defaults.
 */
public interface SettingsStore {
    void setValue(String key, Object value);

    void loadFromPreferences();

    void saveToPreferences();

    void restoreDefaults();
}
