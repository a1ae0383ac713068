/*
 * Checks which UHF module the platform reports and enables or disables the main activity component
 * to match. enableForUhf reads the first line of a sysfs file. "r2000" or "r2000H" resets the
 * activity to its manifest state and returns true; any other line disables it and returns false.
 * If the file is absent, empty or fails to read, the component is left as it was and false is
 * returned.
 */
package com.brivavio.sledtool;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class UhfComponentToggle {

    /**
     * Builds the fully qualified class name from the package and simple name; ComponentName pairs
     * it with the context's package.
     */
    private static final String mainActivityName = MainActivity.class.getPackage().getName() + "." + MainActivity.class.getSimpleName();

    public static boolean enableForUhf(Context context) {
        boolean isUhf = false;
        File file = new File("/sys/class/padinfo/uhf");
        String module = null;

        if(file.isFile()) {
            BufferedReader bufferedReader;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "GBK"));
                module = bufferedReader.readLine();
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (module != null) {
            if (module.equals("r2000") || module.equals("r2000H")) {
                isUhf = true;
                enableComponent(context);
            } else {
                disableComponent(context);
            }
        }

        return isUhf;
    }

    private static void disableComponent(Context context) {
        ComponentName componentName = new ComponentName(context, mainActivityName);
        PackageManager packageManager = context.getPackageManager();
        // DONT_KILL_APP keeps the app's process running while the component setting changes.
        packageManager.setComponentEnabledSetting(componentName,  PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    // Returns the component to its manifest-declared state
    private static void enableComponent(Context context) {
        ComponentName componentName = new ComponentName(context, mainActivityName);
        PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

}
