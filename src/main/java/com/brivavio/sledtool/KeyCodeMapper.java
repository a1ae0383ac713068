/*
 * Maps hardware key codes to the value strings and labels used elsewhere in the app. The three
 * getters walk the same list and differ only in the field they match and the field they return.
 * The list is filled once by the static block when the class loads.
 */
package com.brivavio.sledtool;

import java.util.ArrayList;
import java.util.List;

/**
 * Static lookup between a numeric key code, a string value and a display label. Lookups scan the
 * whole list without stopping, so if a code or value were added twice the last entry would win.
 */
public class KeyCodeMapper {
    /**
     * The list is package-visible and mutable, so code in this package can add entries; every
     * lookup reads the list directly.
     */
    static List<KeyEntry> keyEntries = new ArrayList<>();

    static {
        // Arguments are (code, value, label): here "11" is the value and "0" the label shown to
        // the user.
        keyEntries.add(new KeyEntry(7, "11", "0"));
        // The same order holds from here on. For example, code 8 gives value "2" and label "1", so
        // getLabelByValue("2") returns "1".
        keyEntries.add(new KeyEntry(8, "2", "1"));
        keyEntries.add(new KeyEntry(9, "3", "2"));
        keyEntries.add(new KeyEntry(10, "4", "3"));
        keyEntries.add(new KeyEntry(11, "5", "4"));
        keyEntries.add(new KeyEntry(12, "6", "5"));
        keyEntries.add(new KeyEntry(13, "7", "6"));
        keyEntries.add(new KeyEntry(14, "8", "7"));
        keyEntries.add(new KeyEntry(15, "9", "8"));
        keyEntries.add(new KeyEntry(16, "10", "9"));
        // A named key traces the same way: getLabelByCode(142) returns "Scan" and
        // getValueByCode(142) returns "250".
        keyEntries.add(new KeyEntry(142, "250", "Scan"));
        keyEntries.add(new KeyEntry(184, "252", "PTT"));
        keyEntries.add(new KeyEntry(131, "59", "F1"));
        keyEntries.add(new KeyEntry(132, "60", "F2"));
        keyEntries.add(new KeyEntry(133, "61", "F3"));
        keyEntries.add(new KeyEntry(134, "62", "F4"));
        keyEntries.add(new KeyEntry(135, "63", "F5"));
        keyEntries.add(new KeyEntry(136, "64", "F6"));
        keyEntries.add(new KeyEntry(137, "65", "F7"));
        keyEntries.add(new KeyEntry(138, "66", "F8"));
        keyEntries.add(new KeyEntry(139, "67", "F9"));
        keyEntries.add(new KeyEntry(140, "68", "F10"));
        keyEntries.add(new KeyEntry(67, "14", "DEL"));
        keyEntries.add(new KeyEntry(66, "28", "ENTER"));
        keyEntries.add(new KeyEntry(24, "115", "VOLUME_UP"));
        keyEntries.add(new KeyEntry(25, "114", "VOLUME_DOWN"));

    }

    /**
     * Returns "" when no entry has this code. The result is logged either way.
     */
    public static String getLabelByCode(int keycode) {
        String key = "";
        for (KeyEntry e : keyEntries) {
            if (keycode == e.code) {
                key = e.label;
            }
        }
        // The tag is the fixed string "UHF", not a class tag, so these lines show up next to the
        // service's logs.
        LogUtil.logInfo("UHF", key);
        return key;
    }

    /**
     * keyvalue must not be null, because equals is called on it.
     */
    public static String getLabelByValue(String keyvalue) {
        String key = "";
        for (KeyEntry e : keyEntries) {
            if (keyvalue.equals(e.value)) {
                key = e.label;
            }
        }
        LogUtil.logInfo("UHF", key);
        return key;
    }

    /**
     * Returns the value string for a code, for example 66 gives "28". An unknown code returns "",
     * and that empty result is logged as well.
     */
    public static String getValueByCode(int keycode) {
        String key = "";
        for (KeyEntry e : keyEntries) {
            if (keycode == e.code) {
                key = e.value;
            }
        }
        LogUtil.logInfo("UHF", key);
        return key;
    }

    /**
     * Each entry's fields are set once in the constructor, and in the code shown they are only
     * read by the three lookups.
     */
    private static class KeyEntry {
        int code;
        String label;
        String value;

        /**
         * The value parameter comes before the label parameter, unlike the field order.
         */
        public KeyEntry(int c, String v, String l) {
            code = c;
            label = l;
            value = v;
        }
    }
}
