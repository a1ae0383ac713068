/*
 * Wraps android.util.Log at info, debug and error levels, always logging under the fixed tag "UHF"
 * and prefixing each message with the caller's tag and " : ".
 */
package com.brivavio.sledtool;

import android.util.Log;

public class LogUtil {
    public static void logInfo(String tag, String msg) {
        Log.i("UHF", tag + " : " + msg);
    }

    public static void logException(String tag, String msg, Throwable e) {
        Log.e("UHF", tag + " : " + msg, e);

    }

    public static void logDebug(String tag, String msg) {
        Log.d("UHF", tag + " : " + msg);

    }

    public static void logError(String tag, String msg) {
        Log.e("UHF", tag + " : " + msg);
    }

}
