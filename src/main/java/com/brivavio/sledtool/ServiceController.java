/*
 * Keeps one shared controller that remembers the last service intent started through it, so other
 * code can stop that service or start it again later. startService must run first; until then
 * stopService and resume do nothing. The instance is created lazily, without locking.
 */
package com.brivavio.sledtool;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class ServiceController {

    private Context appContext;
    private Intent serviceIntent;
    static ServiceController instance;

    public static ServiceController getInstance() {
        if (instance == null) {
            instance = new ServiceController();
        }
        return instance;
    }

    public void stopService(Context context) {
        if (serviceIntent != null) {
            context.stopService(serviceIntent);
            LogUtil.logInfo("UHF", "stopService");
            LogUtil.logInfo("UHF", serviceIntent.toString());
        }
    }

    /**
     * Starts the last started service again, so it reloads the settings. Does nothing before
     * startService.
     */
    public static void resume() {
        if (instance != null && instance.serviceIntent != null) {
            instance.appContext.startService(instance.serviceIntent);
        }
    }

    public void startService(Context context, Class<? extends Service> cls) {

        // The application context is stored, so resume can start the service without the caller's
        // context.
        appContext = context.getApplicationContext();
        serviceIntent = new Intent(context, cls);
        LogUtil.logInfo("UHF", serviceIntent.toString());
        context.startService(serviceIntent);
    }
}
